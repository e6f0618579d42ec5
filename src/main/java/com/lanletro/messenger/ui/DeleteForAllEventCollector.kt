/*
 * Handles a socket delete event. If the event's chat is open, the matching message in the current
 * list becomes a tombstone with its text, attachment fields and reactions cleared. The message is
 * then removed from the search index in a separate coroutine that emit does not wait for.
 */
package com.lanletro.messenger.ui

import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.data.remote.SocketClient
import kotlinx.coroutines.launch

/** Handles delete events. */
internal class DeleteForAllEventCollector(private val viewModel: MessengerViewModel) :
    kotlinx.coroutines.flow.FlowCollector<SocketClient.DeleteEvent> {
    override suspend fun emit(event: SocketClient.DeleteEvent) {
        if (event.chatId == viewModel._activeChatId.value) {
            viewModel._currentMessages.value = viewModel._currentMessages.value.map {
                if (it.id == event.messageId) it.copy(
                    deleted = true,
                    text = null,
                    mediaUrl = null,
                    mediaMeta = null,
                    reactions = emptyMap()
                ) else it
            }
        }
        // Drop the deleted message from the local search index.
        viewModel.viewModelScope.launch { removeMessageFromIndex(event.messageId) }
        // Runs whether or not the chat is open, so the chat list always reflects the deletion.
        viewModel.refreshChats()
    }
}
