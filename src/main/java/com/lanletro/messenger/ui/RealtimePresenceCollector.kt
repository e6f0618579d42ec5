/*
 * Sets isOnline on every peer with the event's user id across all chats, whichever chat is open.
 * Loaded messages are left untouched.
 */
package com.lanletro.messenger.ui

internal class RealtimePresenceCollector(
        private val model: MessengerViewModel
    ) : kotlinx.coroutines.flow.FlowCollector<com.lanletro.messenger.data.remote.SocketClient.PresenceEvent> {
        override suspend fun emit(value: com.lanletro.messenger.data.remote.SocketClient.PresenceEvent) {
            model._chats.value = model._chats.value.map { chat ->
                chat.copy(peers = chat.peers.map { if (it.id == value.userId) it.copy(isOnline = value.isOnline) else it })
            }
        }
    }
