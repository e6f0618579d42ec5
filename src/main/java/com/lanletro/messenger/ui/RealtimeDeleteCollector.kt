/*
 * Drops a deleted message from the open conversation, removes it from the search index and
 * refreshes the chat list.
 */
package com.lanletro.messenger.ui

import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

internal class RealtimeDeleteCollector(
        private val model: MessengerViewModel
    ) : kotlinx.coroutines.flow.FlowCollector<com.lanletro.messenger.data.remote.SocketClient.DeleteEvent> {
        override suspend fun emit(value: com.lanletro.messenger.data.remote.SocketClient.DeleteEvent) {
            if (value.chatId == model._activeChatId.value) {
                model._currentMessages.value = model._currentMessages.value.filter { it.id != value.messageId }
            }
            // Remove the deleted message's entry from the local full-text index.
            model.viewModelScope.launch {
                removeMessageFromIndex(value.messageId)
            }
            model.refreshChats()
        }
    }
