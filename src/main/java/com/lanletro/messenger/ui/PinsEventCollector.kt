/*
 * Replaces the pinned-messages list with the event's pins, but only for the active chat; events
 * for other chats are ignored.
 */
package com.lanletro.messenger.ui

import com.lanletro.messenger.data.remote.SocketClient

/** Handles pins updated -> set the pinned-messages strip. */
internal class PinsEventCollector(private val viewModel: MessengerViewModel) :
    kotlinx.coroutines.flow.FlowCollector<SocketClient.PinsEvent> {
    override suspend fun emit(event: SocketClient.PinsEvent) {
        if (event.chatId == viewModel._activeChatId.value) viewModel._pins.value = event.pins
    }
}
