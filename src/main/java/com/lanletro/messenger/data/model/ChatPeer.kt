/*
 * Describes the other party in a chat, with Gson mapping snake_case JSON keys onto these
 * properties.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName

data class ChatPeer(
    val id: String,
    @SerializedName("full_name") val fullName: String? = null,
    val username: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    val phone: String? = null,
    @SerializedName("public_key") val publicKey: String? = null,
    @SerializedName(value = "is_saved", alternate = ["isSaved"]) val isSaved: Boolean = false,
)
