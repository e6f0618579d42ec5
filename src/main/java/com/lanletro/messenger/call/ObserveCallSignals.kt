/*
 * Suspends while callSignal emits, routing each signal through CallSignalCollector.
 */
package com.lanletro.messenger.call

import com.lanletro.messenger.data.remote.SocketClient

suspend fun observeCallSignals(socket: SocketClient) {
    socket.callSignal.collect(CallSignalCollector)
}
