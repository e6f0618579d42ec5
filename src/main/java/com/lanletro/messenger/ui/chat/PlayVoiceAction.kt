/*
 * Click handler for a voice message that toggles playback through VoicePlayer and mirrors its
 * progress into Compose state shared with the UI. It does nothing when the message has no media
 * URL. Plain clips play at once, while encrypted clips go through decryptAndPlay, which receives
 * the same playback lambda.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.service.VoicePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayVoiceAction(
    private val msg: Message,
    private val scope: CoroutineScope,
    private val voicePlayer: VoicePlayer,
    private val playingId: MutableState<String?>,
    private val playPos: MutableState<Int>,
    private val playDur: MutableState<Int>,
    private val playPaused: MutableState<Boolean>,
    private val context: Context,
    private val peerKey: String?,
    private val errToast: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val mediaUrl = msg.mediaUrl
        if (mediaUrl != null) {
            // Progress updates apply only while this message is still the one in playingId, so
            // callbacks for another clip leave this bubble alone. The finish callback clears the
            // id and resets the pause flag and position to zero.
            val doPlay: (String) -> Unit = { url ->
                voicePlayer.toggle(msg.id, url,
                    { id: String, pos: Int, d: Int ->
                        if (id == playingId.value) {
                            playPos.value = pos
                            playDur.value = d
                            playPaused.value = voicePlayer.isPaused
                        }
                    },
                    { _: String -> playingId.value = null; playPaused.value = false; playPos.value = 0 },
                )
                playingId.value = msg.id
                playPaused.value = voicePlayer.isPaused
            }
            // Encrypted voice messages carry their key material in the text field.
            val enc: String? = msg.text?.takeIf { it.startsWith(E2EECryptoManager.MEDIA_PREFIX) }
            // Encrypted clips are handed to decryptAndPlay inside scope.launch, so the click
            // returns without waiting.
            if (enc == null) fullMediaUrl(mediaUrl)?.let(doPlay) else scope.launch {
                decryptAndPlay(doPlay, context, mediaUrl, enc, peerKey, errToast)
            }
        }
    }
}
