/*
 * Tracks typing in the open chat only: a start event stores the user id, any stop event clears it
 * to null, and events for other chats are ignored.
 */
package com.lanletro.messenger.ui

internal class RealtimeTypingCollector(
        private val model: MessengerViewModel
    ) : kotlinx.coroutines.flow.FlowCollector<com.lanletro.messenger.data.remote.SocketClient.TypingEvent> {
        override suspend fun emit(value: com.lanletro.messenger.data.remote.SocketClient.TypingEvent) {
            if (value.chatId == model._activeChatId.value) {
                model._typingUserId.value = if (value.isTyping) value.userId else null
            }
        }
    }
