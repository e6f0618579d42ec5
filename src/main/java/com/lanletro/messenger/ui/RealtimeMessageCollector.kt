/*
 * Handles each incoming realtime message. It finds the matching chat in the model's chat list and
 * decrypts the message through the repository. When that chat is open, it merges the message into
 * the open conversation (which indexes it for search); any other chat's message is indexed here.
 * It refreshes the chat list for every message, whichever chat it belongs to.
 */
package com.lanletro.messenger.ui

internal class RealtimeMessageCollector(
        private val model: MessengerViewModel
    ) : kotlinx.coroutines.flow.FlowCollector<com.lanletro.messenger.data.model.Message> {
        override suspend fun emit(value: com.lanletro.messenger.data.model.Message) {
            val chat = model._chats.value.firstOrNull { it.id == value.chatId }
            // chat is null when no entry in _chats has this chatId, and it is passed on unchanged.
            val msg = model.repo.decryptForChat(chat, value)
            if (msg.chatId == model._activeChatId.value) {
                model.upsertMessage(msg)
                if (msg.senderId != model.repo.prefs.userId) {
                    // A reply from the peer means our own unread messages have been seen.
                    model._currentMessages.value = model._currentMessages.value.map {
                        if (it.senderId == model.repo.prefs.userId && !it.isMessageRead) it.copy(status = "read", isRead = true)
                        else it
                    }
                    // This runs only for messages from the peer, so the user's own sends never
                    // trigger a read receipt.
                    model.markReadSafe(msg.chatId, msg.id)
                }
            } else indexMessage(msg)
            model.refreshChats()
        }
    }
