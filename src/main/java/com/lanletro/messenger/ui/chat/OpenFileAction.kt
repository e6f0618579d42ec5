/*
 * Opens an attached file by resolving the media URL with fullMediaUrl and passing it to
 * MediaActions.openFile along with the peer key. Nothing happens when resolution yields null, and
 * error messages are shown through errToast.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenFileAction(
    private val context: Context,
    private val peerKey: String?,
    private val errToast: MutableState<String?>,
) : (String, String, String, String?) -> Unit {
    override fun invoke(mediaUrl: String, name: String, mime: String, marker: String?) {
        fullMediaUrl(mediaUrl)?.let {
            MediaActions.openFile(
                context, it, name, mime,
                marker, peerKey, { m: String -> errToast.value = m },
            )
        }
    }
}
