/*
 * Carries a chat's header details and member count; omitted fields default, with type defaulting
 * to group.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName

data class ChatInfo(
    val id: String,
    val type: String = "group",
    val title: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val description: String? = null,
    @SerializedName("member_count") val memberCount: Int = 0
)
