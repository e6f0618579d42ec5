/*
 * Seeks the player and sets playPos at once, so the slider shows the new position before the next
 * progress callback.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.MutableState
import com.lanletro.messenger.service.VoicePlayer

private class SeekVoiceAction(
    private val voicePlayer: VoicePlayer,
    private val playPos: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(ms: Int) {
        voicePlayer.seekTo(ms)
        playPos.value = ms
    }
}
