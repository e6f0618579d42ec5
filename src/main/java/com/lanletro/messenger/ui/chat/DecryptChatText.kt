/*
 * Wraps decryptText as a suspending String-to-String function bound to one chat.
 */
package com.lanletro.messenger.ui.chat

import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message

internal class DecryptChatText(private val chat: Chat) : suspend (String) -> String {
    override suspend fun invoke(text: String): String = decryptText(text, chat)
}

/** The clear text of an end-to-end encrypted text of [chat] (as the repository decrypts messages); other text as is. */
suspend fun decryptText(text: String, chat: Chat): String =
    AppContainer.repository.decryptForChat(chat, Message(id = "", chatId = chat.id, senderId = "", text = text)).text ?: text
