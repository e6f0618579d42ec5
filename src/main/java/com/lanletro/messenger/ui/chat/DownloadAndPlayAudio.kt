/*
 * A suspending block that fetches a voice message and passes the local file path to play.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadAndPlayAudio(
    private val play: (String) -> Unit,
    private val ctx: Context,
    private val url: String,
    private val marker: String,
    private val peerKey: String,
    private val errToast: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The fetch runs on the IO dispatcher, and the block suspends until it completes.
        val d = withContext(Dispatchers.IO) { PeerMedia.fetch(ctx, url, marker, peerKey, "audio/mp4") }
        // A null result sets errToast to a Russian message saying the voice message could not be
        // decrypted, and nothing is played.
        if (d != null) play(d.file.absolutePath) else errToast.value = "Не удалось расшифровать голосовое"
    }
}
