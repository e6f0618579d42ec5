/*
 * Wraps a list of messages, which defaults to an empty list.
 */
package com.lanletro.messenger.data.model

data class MessagesResponse(
    val messages: List<Message> = emptyList(),
)
