/*
 * Collects call-signalling flows from the socket client and feeds each event into CallManager
 * state. Each collector suspends for as long as its flow keeps emitting.
 */
package com.lanletro.messenger.call

import com.lanletro.messenger.call.CallManager.Phase
import com.lanletro.messenger.call.CallManager._state
import com.lanletro.messenger.call.CallManager.appContext
import com.lanletro.messenger.call.CallManager.createPeerConnectionAndOffer
import com.lanletro.messenger.call.CallManager.isInitiator
import com.lanletro.messenger.call.CallManager.onIncoming
import com.lanletro.messenger.call.CallManager.startConnectWatchdog
import com.lanletro.messenger.data.remote.SocketClient
import com.lanletro.messenger.service.CallService

/**
 * Коллекторы сигналов звонков из Flow [SocketClient].
 */

suspend fun observeIncomingCalls(socket: SocketClient) {
    socket.callIncoming.collect { event -> onIncoming(event) }
}

suspend fun observeCallRinging(socket: SocketClient) {
    // Stores the callId as soon as the server reports ringing, so it is known before acceptance.
    // A call hung up before this reply came is ended at the server as soon as its id is known.
    socket.callRinging.collect { ev ->
        if (_state.value.phase != Phase.OUTGOING_RINGING) socket.callEnd(ev.callId)
        else _state.value = _state.value.copy(callId = ev.callId)
    }
}

suspend fun observeCallAccepted(socket: SocketClient) {
    socket.callAccepted.collect { ev ->
        if (_state.value.phase == Phase.OUTGOING_RINGING || _state.value.phase == Phase.CONNECTING) {
            // Acceptance takes effect only while ringing out or already connecting; in any other
            // phase the event is ignored. A repeated accept restarts the watchdog and, on the
            // initiator, creates the offer again.
            _state.value = _state.value.copy(phase = Phase.CONNECTING, callId = ev.callId)
            startConnectWatchdog(ev.callId)
            appContext?.let { CallService.start(it, _state.value.video) }
            // Only the initiator creates the peer connection and offer here.
            if (isInitiator) createPeerConnectionAndOffer(ev.callId)
        }
    }
}
