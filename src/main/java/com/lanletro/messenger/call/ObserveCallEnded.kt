/*
 * Suspends while callEnded emits, passing each event to CallEndedCollector.
 */
package com.lanletro.messenger.call

import com.lanletro.messenger.data.remote.SocketClient

suspend fun observeCallEnded(socket: SocketClient) {
    socket.callEnded.collect(CallEndedCollector)
}
