/*
 * Wraps decryptText as a suspending String-to-String function bound to one chat.
 */
package com.lanletro.messenger.ui.chat

import com.lanletro.messenger.data.model.Chat

private class DecryptChatText(private val chat: Chat) : suspend (String) -> String {
    override suspend fun invoke(text: String): String = decryptText(text, chat)
}
