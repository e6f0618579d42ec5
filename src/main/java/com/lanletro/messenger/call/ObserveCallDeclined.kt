/*
 * Suspends while callDeclined emits, handing each event to CallDeclinedCollector.
 */
package com.lanletro.messenger.call

import com.lanletro.messenger.data.remote.SocketClient

suspend fun observeCallDeclined(socket: SocketClient) {
    socket.callDeclined.collect(CallDeclinedCollector)
}
