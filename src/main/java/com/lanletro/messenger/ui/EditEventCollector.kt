/*
 * Handles a socket edit event for the open chat only. It builds a partial message from the event,
 * decrypts it through the repository, and replaces the matching message's text and edited marker.
 */
package com.lanletro.messenger.ui

import com.lanletro.messenger.data.remote.SocketClient

/** Handles edit events. */
internal class EditEventCollector(private val viewModel: MessengerViewModel) :
    kotlinx.coroutines.flow.FlowCollector<SocketClient.EditEvent> {
    override suspend fun emit(event: SocketClient.EditEvent) {
        if (event.chatId != viewModel._activeChatId.value) return
        val chat = viewModel._chats.value.find { it.id == event.chatId }
        val partial = com.lanletro.messenger.data.model.Message(
            id = event.messageId,
            chatId = event.chatId,
            senderId = chat?.peers?.firstOrNull()?.id ?: "",
            text = event.text,
            isEncrypted = event.isEncrypted
        )
        val decrypted = viewModel.repo.decryptForChat(chat, partial)
        // If decryption yields no text, the raw event text is kept.
        val newPlaintext = decrypted.text ?: event.text
        viewModel._currentMessages.value = viewModel._currentMessages.value.map {
            // When the event carries no timestamp, editedAt falls back to the literal marker
            // "edited".
            if (it.id == event.messageId) it.copy(text = newPlaintext, editedAt = event.editedAt ?: "edited") else it
        }
    }
}
