/*
 * Requests voice-call audio focus once and sets communication mode on acquire, then abandons focus
 * and restores normal mode on release.
 */
package com.lanletro.messenger.ui.call

import android.content.Context
import android.media.AudioManager

/** Holds audio focus and switches the audio mode for the duration of a call. */
internal class AudioFocusController {
    /**
     * Tracks whether focus is held, so repeated acquire or release calls don't request or abandon
     * it twice.
     */
    private var held = false

    fun acquire(ctx: Context) {
        // A missing AudioManager returns early, and any thrown exception is swallowed.
        runCatching {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            if (!held) {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
                held = true
            }
            am.mode = AudioManager.MODE_IN_COMMUNICATION
        }
    }

    fun release(ctx: Context) {
        runCatching {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            if (held) {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
                held = false
            }
            am.mode = AudioManager.MODE_NORMAL
        }
    }
}
