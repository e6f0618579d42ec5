/*
 * Saves a message of a chat to the user's «Избранное»: the saved chat is looked up (created on the
 * server when missing) and the message is forwarded there like any other forward.
 */
package com.lanletro.messenger.ui.chat

import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.ui.MessengerViewModel

suspend fun MessengerViewModel.saveMessage(m: Message, chat: Chat) {
    val savedId = repo.getSavedChatId() ?: return
    if (savedId != chat.id) forwardMessage(savedId, m)
}
