/*
 * Copies a user's changed profile into every place the model caches it. That means peers in each
 * chat that includes the user, and sender name and avatar on loaded messages. Incrementing
 * _profileTick at the end gives collectors a new value even when neither list changed.
 */
package com.lanletro.messenger.ui

internal class RealtimeUserCollector(
        private val model: MessengerViewModel
    ) : kotlinx.coroutines.flow.FlowCollector<com.lanletro.messenger.data.model.User> {
        override suspend fun emit(value: com.lanletro.messenger.data.model.User) {
            // Update chat peers
            model._chats.value = model._chats.value.map { chat ->
                if (chat.peers.any { it.id == value.id }) {
                    // Only fullName, username and avatarUrl are copied, so the peer's other
                    // fields, such as isOnline, keep their values.
                    chat.copy(peers = chat.peers.map { peer ->
                        if (peer.id == value.id) peer.copy(fullName = value.fullName, username = value.username, avatarUrl = value.avatarUrl)
                        else peer
                    })
                } else chat
            }
            // Update currently loaded messages
            model._currentMessages.value = model._currentMessages.value.map { msg ->
                if (msg.senderId == value.id) msg.copy(senderName = value.fullName, senderAvatar = value.avatarUrl)
                else msg
            }
            model._profileTick.value++
        }
    }
