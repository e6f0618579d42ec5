/*
 * Draws a chat's wallpaper behind its messages: the user's own photo (blurred and dimmed), or a
 * built-in or solid-colour preset (dimmed), as stored in Prefs for the chat or for all chats and
 * for the light or dark theme.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanletro.messenger.util.Prefs
import java.io.File

/**
 * The chat's own wallpaper wins over the all-chats one as a pair: a chat that stores a preset
 * shows it even when all chats have a photo, and the other way round. Dim and blur fall back the
 * same way through Prefs' effective readers.
 */
@Composable
fun ChatWallpaperBackdrop(chatId: String?, prefs: Prefs, dark: Boolean, modifier: Modifier = Modifier) {
    val own = prefs.wallpaper(chatId, dark) != null || prefs.customWallpaper(chatId, dark) != null
    val scope = if (own) chatId else null
    ChatWallpaperLayer(
        wallpaperKey = prefs.wallpaper(scope, dark),
        customPath = prefs.customWallpaper(scope, dark),
        dim = prefs.effectiveWallpaperDim(chatId, dark),
        blur = prefs.effectiveWallpaperBlur(chatId, dark),
        dark = dark,
        modifier = modifier,
    )
}

/**
 * A photo that still exists is drawn cropped to fill, blurred by up to 25dp for a blur of 1;
 * otherwise the preset for wallpaperKey is drawn. Without either nothing is drawn, so the
 * screen's own background shows.
 */
@Composable
fun ChatWallpaperLayer(
    wallpaperKey: String?,
    customPath: String?,
    dim: Float,
    blur: Float,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    val file = customPath?.let { File(it) }?.takeIf { it.exists() }
    if (file == null) {
        val preset = wallpaperByKey(wallpaperKey) ?: return
        WallpaperLayer(preset, dark, dim, modifier)
        return
    }
    Box(modifier.fillMaxSize()) {
        AsyncImage(
            model = file,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().then(if (blur > 0f) Modifier.blur((blur * 25).dp) else Modifier),
            contentScale = ContentScale.Crop,
        )
        if (dim > 0f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = dim.coerceIn(0f, 0.9f))))
    }
}
