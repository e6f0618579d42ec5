/*
 * Marks the current call ENDED with reason "declined" when a decline event arrives, writing
 * straight into CallManager's shared state and then calling scheduleReset.
 */
package com.lanletro.messenger.call

import com.lanletro.messenger.data.remote.SocketClient
import kotlinx.coroutines.flow.FlowCollector

object CallDeclinedCollector : FlowCollector<SocketClient.CallEvent> {
    override suspend fun emit(value: SocketClient.CallEvent) {
        val cur = CallManager._state.value
        // Ignore events that belong to a different call.
        if (value.callId.isNotBlank() && cur.callId != null && value.callId != cur.callId) {
            return
        }
        // An event with a blank id, or a current call with no id, still gets past the filter
        // above; after it, only a ringing or connecting call can be declined.
        if (cur.phase != CallManager.Phase.OUTGOING_RINGING && cur.phase != CallManager.Phase.CONNECTING && cur.phase != CallManager.Phase.INCOMING_RINGING) {
            return
        }
        CallManager._state.value = cur.copy(
            phase = CallManager.Phase.ENDED,
            endReason = "declined",
        )
        CallManager.scheduleReset()
    }
}
