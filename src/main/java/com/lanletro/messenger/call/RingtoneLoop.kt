/*
 * Cancelling the calling coroutine also stops this loop at its delay.
 */
package com.lanletro.messenger.call

import kotlinx.coroutines.delay

// Restarts the ringtone every 4 seconds if it stopped, until it is cleared.
suspend fun ringtoneLoop() {
    while (true) {
        delay(4000)
        // The field is read again on each pass, so setting it to null ends the loop within one
        // 4-second wait.
        val r = CallManager.ringtone ?: return
        if (!r.isPlaying) {
            // A failing replay is swallowed so the loop keeps going.
            runCatching { r.play() }
        }
    }
}
