/*
 * Provides the "Only here" action of the wallpaper viewer's confirmation. A click closes the
 * confirmation, then passes the pager, presets, custom path, prefs, dismiss callback and the
 * shared day-mode, bubble and dim states to applyWallpaper.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanletro.messenger.util.Prefs

private class ChatWallpaperViewerConfirmButton(
    private val chatId: String,
    private val pages: List<WallpaperPreset>,
    private val pagerState: PagerState,
    private val customPath: String?,
    private val prefs: Prefs,
    private val onDismiss: () -> Unit,
    private val confirmOpen: MutableState<Boolean>,
    private val dayMode: MutableState<Boolean>,
    private val bubbleKey: MutableState<String?>,
    private val dim: MutableState<Float>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                confirmOpen.value = false
                applyWallpaper(
                    chatId,
                    pages,
                    pagerState,
                    customPath,
                    prefs,
                    onDismiss,
                    dayMode,
                    bubbleKey,
                    dim,
                    applyToAll = false
                )
            }
        ) { Text("Только здесь") }
    }
}
