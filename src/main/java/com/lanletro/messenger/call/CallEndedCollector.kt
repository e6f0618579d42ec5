/*
 * Moves any call that is not IDLE or ENDED into ENDED when an end event arrives, keeping its
 * endReason, then calls CallManager.scheduleReset.
 */
package com.lanletro.messenger.call

import com.lanletro.messenger.data.remote.SocketClient
import kotlinx.coroutines.flow.FlowCollector

object CallEndedCollector : FlowCollector<SocketClient.CallEvent> {
    override suspend fun emit(value: SocketClient.CallEvent) {
        val cur = CallManager._state.value
        // Ignore events that belong to a different call.
        if (value.callId.isNotBlank() && cur.callId != null && value.callId != cur.callId) {
            return
        }
        // A second end event for a call that is already ENDED returns here without another
        // scheduleReset.
        if (cur.phase == CallManager.Phase.IDLE || cur.phase == CallManager.Phase.ENDED) return
        CallManager._state.value = cur.copy(
            phase = CallManager.Phase.ENDED,
        )
        CallManager.scheduleReset()
    }
}
