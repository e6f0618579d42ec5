/*
 * Seeks the player and sets playPos (seconds, as the bubble reads it) at once, so the slider shows the new position before the next
 * progress callback.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.MutableState
import com.lanletro.messenger.service.VoicePlayer

internal class SeekVoiceAction(
    private val voicePlayer: VoicePlayer,
    private val playPos: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(sec: Int) {
        voicePlayer.seekTo(sec * 1000)
        playPos.value = sec
    }
}
