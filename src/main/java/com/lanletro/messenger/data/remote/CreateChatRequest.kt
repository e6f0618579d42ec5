/*
 * Request body for creating a chat. Only type is required; peer_id, title and user_ids are null
 * unless the caller sets them.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class CreateChatRequest(
    @SerializedName("type") val type: String,
    @SerializedName("peer_id") val peerId: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("user_ids") val userIds: List<String>? = null,
)
