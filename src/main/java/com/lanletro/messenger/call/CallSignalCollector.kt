/*
 * Passes every signal from the callSignal flow to CallManager.handleSignal unchanged, with no
 * call-id filtering at this level.
 */
package com.lanletro.messenger.call

import com.lanletro.messenger.data.remote.SocketClient
import kotlinx.coroutines.flow.FlowCollector

object CallSignalCollector : FlowCollector<SocketClient.CallSignal> {
    override suspend fun emit(value: SocketClient.CallSignal) {
        CallManager.handleSignal(value)
    }
}
