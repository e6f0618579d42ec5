/*
 * Replaces the whole reaction set of one loaded message when its chat is open. Events for other
 * chats are dropped, and the chat list is not refreshed.
 */
package com.lanletro.messenger.ui

internal class RealtimeReactionCollector(
        private val model: MessengerViewModel
    ) : kotlinx.coroutines.flow.FlowCollector<com.lanletro.messenger.data.remote.SocketClient.ReactionEvent> {
        override suspend fun emit(value: com.lanletro.messenger.data.remote.SocketClient.ReactionEvent) {
            if (value.chatId == model._activeChatId.value) {
                model._currentMessages.value = model._currentMessages.value.map {
                    if (it.id == value.messageId) it.copy(reactions = value.reactions) else it
                }
            }
        }
    }
