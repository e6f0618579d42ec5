/*
 * Lets a DisposableEffect release audio focus on leaving composition, which also restores normal
 * audio mode through the controller.
 */
package com.lanletro.messenger.ui.call

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Releases audio focus through [audioFocus] when the effect is disposed. */
internal class AudioFocusDisposable(
    private val audioFocus: AudioFocusController,
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() = audioFocus.release(ctx)
}
