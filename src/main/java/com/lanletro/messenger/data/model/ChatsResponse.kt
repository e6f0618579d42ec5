/*
 * Wraps a list of chats, which is empty when none are given.
 */
package com.lanletro.messenger.data.model

data class ChatsResponse(
    val chats: List<Chat> = emptyList(),
)
