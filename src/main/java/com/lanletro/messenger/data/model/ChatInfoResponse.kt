/*
 * Carries one chat's details and its members, defaulting to success with no data.
 */
package com.lanletro.messenger.data.model

data class ChatInfoResponse(
    val ok: Boolean = true,
    val chat: ChatInfo? = null,
    val members: List<User> = emptyList(),
)
