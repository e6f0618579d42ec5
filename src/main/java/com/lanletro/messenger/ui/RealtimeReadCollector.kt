/*
 * Marks the current user's own unread loaded messages as read when another user reports reading
 * the open chat. The chat list is refreshed for every event.
 */
package com.lanletro.messenger.ui

internal class RealtimeReadCollector(
        private val model: MessengerViewModel
    ) : kotlinx.coroutines.flow.FlowCollector<com.lanletro.messenger.data.remote.SocketClient.ReadEvent> {
        override suspend fun emit(value: com.lanletro.messenger.data.remote.SocketClient.ReadEvent) {
            if (value.readerId != model.repo.prefs.userId && value.chatId == model._activeChatId.value) {
                val ids = value.messageIds.toSet()
                model._currentMessages.value = model._currentMessages.value.map {
                    val mine = it.senderId == model.repo.prefs.userId
                    // An empty messageIds or a null messageId marks every own unread message.
                    // Otherwise ids {a, b} with messageId c match a, b and c.
                    val inRange = ids.isEmpty() || value.messageId == null || it.id in ids || it.id == value.messageId
                    if (mine && !it.isMessageRead && inRange) it.copy(status = "read", isRead = true) else it
                }
            }
            model.refreshChats()
        }
    }
