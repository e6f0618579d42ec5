/*
 * Builds the screen where the user picks a chat's wallpaper and message bubble style for the
 * current light or dark mode, storing each choice in Prefs either for this chat or for all chats.
 * On first composition the current settings are read from Prefs into local Compose state, which
 * drives the preview and the selection marks. Bubble styles and solid colours are written to Prefs
 * straight away and mirrored into local state. A gallery photo is first copied into app storage by
 * copyWallpaper and then opened in ChatWallpaperViewer, as is a tapped built-in wallpaper; closing
 * the viewer calls reload() so that local state matches Prefs again.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.ui.theme.msgColors
import com.lanletro.messenger.util.Prefs
import java.io.File

/**
 * Settings are kept apart by isDark, so this screen only reads and writes the values for the mode
 * it was opened in.
 */
@Composable
fun ChatThemeScreen(
    chatId: String,
    chatTitle: String,
    prefs: Prefs,
    isDark: Boolean,
    onBack: () -> Unit,
) {
    val col = msgColors
    val ctx = LocalContext.current

    // When applyAll is true, scopeId is null, and every Prefs read and write below uses that null
    // scope instead of chatId.
    val applyAllState = remember { mutableStateOf(prefs.applyToAll) }
    val applyAll by applyAllState
    val scopeId = if (applyAll) null else chatId

    // These remember calls have no keys, so the values are read from Prefs only once; after that
    // they change only through the local assignments below or through reload().
    val wpKeyState = remember { mutableStateOf(prefs.wallpaper(scopeId, isDark)) }
    var wpKey by wpKeyState
    val customState = remember { mutableStateOf(prefs.customWallpaper(scopeId, isDark)) }
    var custom by customState
    val bubbleState = remember { mutableStateOf(prefs.bubbleStyle(scopeId, isDark)) }
    var bubbleStyle by bubbleState
    val dimState = remember { mutableStateOf(prefs.wallpaperDim(scopeId, isDark)) }
    var dim by dimState
    val blurState = remember { mutableStateOf(prefs.wallpaperBlur(scopeId, isDark)) }
    var blur by blurState
    var showSolid by remember { mutableStateOf(false) }

    // Viewer state: viewerKey names the wallpaper to show, and viewerCustomPath carries a file
    // path when that wallpaper is a copied photo.
    var showViewer by remember { mutableStateOf(false) }
    var viewerKey by remember { mutableStateOf<String?>(null) }
    var viewerCustomPath by remember { mutableStateOf<String?>(null) }

    // Reads all five settings again for the current scopeId and mode; the viewer's dismiss
    // callback calls this so that the preview and selection marks show what is now stored.
    fun reload() {
        wpKey = prefs.wallpaper(scopeId, isDark)
        custom = prefs.customWallpaper(scopeId, isDark)
        bubbleStyle = prefs.bubbleStyle(scopeId, isDark)
        dim = prefs.wallpaperDim(scopeId, isDark)
        blur = prefs.wallpaperBlur(scopeId, isDark)
    }

    // System back leaves this screen.
    BackHandler(enabled = true) { onBack() }

    // A null uri means the user cancelled, and a null path means the copy failed; in both cases
    // nothing happens. A picked photo is not applied here but shown in the viewer first.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            val path = copyWallpaper(ctx, uri)
            if (path != null) {
                viewerCustomPath = path
                // This fixed key, together with the copied file's path, tells the viewer to show
                // the photo rather than a built-in wallpaper.
                viewerKey = "__custom__"
                showViewer = true
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(col.bg),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(col.surface)
                .statusBarsPadding()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = col.textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text("Тема и обои чата", color = col.textPrimary, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold)
                // The subtitle names the mode because the settings shown below apply only to that
                // mode.
                Text(if (isDark) "Тёмная тема · $chatTitle" else "Светлая тема · $chatTitle",
                    color = col.textSecondary, fontSize = 12.sp, maxLines = 1)
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                ChatThemeSectionCard(col) {
                    Row(
                        Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Button(
                            onClick = {
                                pickImage.launch("image/*")
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = col.accent),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Icon(Icons.Default.Photo, null)
                            Spacer(Modifier.size(6.dp))
                            Text("Своё фото")
                        }
                        OutlinedButton(
                            onClick = { showSolid = true },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = col.accent),
                        ) {
                            Icon(Icons.Default.Palette, null)
                            Spacer(Modifier.size(6.dp))
                            Text("Сплошной цвет")
                        }
                    }
                }
            }

            // preview
            item {
                // The preview is driven only by local state, so every assignment on this screen
                // updates it at once without reading Prefs again.
                ChatWallpaperPreviewCard(
                    storedKey = wpKey,
                    customPath = custom,
                    bubbleStyle = bubbleStyle,
                    dim = dim,
                    blur = blur,
                    dark = isDark,
                    col = col,
                )
            }

            item {
                ApplyToAllItem(col, prefs, isDark, chatId, applyAllState, wpKeyState, customState,
                    bubbleState, dimState, blurState)
            }

            item {
                // Writes to Prefs and to local state so the preview and the matching bubble style
                // card below redraw with the new style.
                with(BubbleStyleItem(col, prefs, scopeId, isDark, bubbleState)) { Content() }
            }

            // Manual blur + dim for custom wallpapers.
            if (custom != null) {
                // Shown only while a custom photo is set. The card saves to Prefs for scopeId
                // itself and updates the shared dim and blur states for the preview.
                item {
                    WallpaperSlidersItem(col, prefs, scopeId, isDark, dimState, blurState)
                }
            }

            // Custom from gallery slot.
            item { ChatThemeGalleryItem(col, pickImage, customState, wpKeyState)(this) }

            // Categories.
            for (category in WALLPAPER_CATEGORIES) {
                // The prefixes keep the header key and the row key distinct for each category;
                // category names must be unique, because LazyColumn rejects duplicate item keys.
                item(key = "cat_$category") {
                    Text(category, color = col.textSecondary, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 4.dp, top = 6.dp))
                }
                item(key = "row_$category") {
                    // Tapping a wallpaper here only opens the viewer with its key and optional
                    // path; the stored choice changes only through the viewer.
                    ChatWallpaperPickerRow(
                        category = category,
                        dark = isDark,
                        selected = wpKey,
                        col = col,
                        onPreview = { key, path ->
                            viewerKey = key; viewerCustomPath = path; showViewer = true
                        },
                    )
                }
            }

            item {
                // Uses the same bubbleStyle state and the same callback as the card above, so a
                // choice in either card updates both.
                with(BubbleStyleItem(col, prefs, scopeId, isDark, bubbleState)) { Content() }
            }

            item { with(ChatThemeItemContent(col)) { invoke() } }
            item(content = bottomInsetSpacer)
        }
    }

    if (showViewer) {
        ChatWallpaperViewer(chatId, chatTitle, prefs, isDark, viewerKey, viewerCustomPath) {
            // Hides the viewer first, then calls reload() to pull in whatever is now stored for
            // this scope and mode.
            showViewer = false
            reload()
        }
    }

    if (showSolid) {
        AlertDialog(
            onDismissRequest = { showSolid = false },
            confirmButton = { TextButton(onClick = { showSolid = false }) { with(ChatThemeCloseLabel(col)) { invoke() } } },
            title = { Text("Сплошной цвет", color = col.textPrimary, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Splits the palette into rows of four circles; for example, 10 colours give
                    // rows of 4, 4 and 2.
                    SOLID_COLORS.chunked(4).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top) {
                            row.forEach { (name, argb) ->
                                val c = Color(argb)
                                // A colour counts as selected when the stored wallpaper key equals
                                // the key built from its ARGB value, so it is marked by value
                                // rather than by name.
                                val selected = wpKey == solidKey(argb)
                                Box(
                                    Modifier
                                        .size(48.dp)
                                        .clip(CircleShape)
                                        .background(c)
                                        .border(
                                            if (selected) 3.dp else 1.dp,
                                            if (selected) col.accent else col.border,
                                            CircleShape,
                                        )
                                        .semantics { contentDescription = name }
                                        .clickable {
                                            // Stores the solid colour key and clears the custom
                                            // photo in Prefs and in local state. With custom set
                                            // to null, the dim and blur card disappears and the
                                            // preview shows the colour. The dialog then closes.
                                            wpKey = solidKey(argb)
                                            prefs.setWallpaper(scopeId, isDark, solidKey(argb))
                                            prefs.setCustomWallpaper(scopeId, isDark, null)
                                            custom = null
                                            showSolid = false
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (selected) Icon(Icons.Default.Check, null,
                                        Modifier.size(20.dp), tint = col.accent)
                                }
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Copies the image at uri into app storage as a downscaled JPEG and returns the new file's
 * absolute path. It returns null if no stream opens, decoding fails, or anything throws, since
 * every Throwable is caught.
 */
private fun copyWallpaper(ctx: Context, uri: Uri): String? {
    return try {
        val dir = File(ctx.filesDir, "chat_wallpapers").apply { mkdirs() }
        // The name is built from the current time in milliseconds, so each pick writes a new file
        // instead of overwriting an earlier one.
        val out = File(dir, "wp_${System.currentTimeMillis()}.jpg")
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass sets inJustDecodeBounds, so it reads only the image size into opts and
        // allocates no pixels. The stream is used up by this pass, so a second one is opened below
        // for the real decode.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        val w = opts.outWidth
        val h = opts.outHeight
        val maxEdge = maxOf(w, h)
        // Doubles the sample size until the longest edge, divided with integer division, is at
        // most 1280. For example, a 4000x3000 image gives 4000, then 2000, then 1000, so sample is
        // 4 and the image decodes to about 1000x750. If no size was read, the loop does not run
        // and sample stays 1.
        while (maxEdge / sample > 1280) sample *= 2
        val opts2 = BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 uses two bytes per pixel and keeps no alpha; the JPEG written below has no
            // alpha either.
            inPreferredConfig = android.graphics.Bitmap.Config.RGB_565
        }
        // A null stream or a null bitmap from decodeStream ends the copy with null before any file
        // is written.
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts2)
        } ?: return null
        try {
            // Writes the bitmap as a JPEG at quality 88. recycle() in the finally block frees the
            // pixels even if compress or the file write throws; the outer catch then turns that
            // exception into null.
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        } finally {
            bmp.recycle()
        }
        out.absolutePath
    } catch (_: Throwable) { null }
}

/** A rounded card in the surface colour that holds one section of the theme screen. */
@Composable
private fun ChatThemeSectionCard(col: MsgColors, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(col.surface)) { content() }
}

/**
 * Shows the chosen wallpaper with one incoming and one outgoing sample bubble, the outgoing one in
 * the chosen bubble colours, the way the chat will look.
 */
@Composable
private fun ChatWallpaperPreviewCard(
    storedKey: String?,
    customPath: String?,
    bubbleStyle: String?,
    dim: Float,
    blur: Float,
    dark: Boolean,
    col: MsgColors,
) {
    Box(
        Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(14.dp)).background(col.bg)
            .border(1.dp, col.border, RoundedCornerShape(14.dp)),
    ) {
        ChatWallpaperLayer(storedKey, customPath, dim, blur, dark)
        Column(
            Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
        ) {
            Text("Привет! Как тебе новые обои?", color = col.bubbleInText, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(col.bubbleIn)
                    .padding(horizontal = 12.dp, vertical = 8.dp))
            Text("Отлично смотрятся!", color = col.bubbleOutText, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.End).clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(bubbleGradient(bubbleStyle, listOf(col.bubbleOut, col.bubbleOutEnd))))
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}

/**
 * One category's wallpapers side by side; a tap on a tile or its title opens it in the viewer.
 * The stored wallpaper gets an accent border and a check mark.
 */
@Composable
private fun ChatWallpaperPickerRow(
    category: String,
    dark: Boolean,
    selected: String?,
    col: MsgColors,
    onPreview: (key: String?, path: String?) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(wallpapersInCategory(category), key = { it.key }) { p ->
            val sel = p.key == selected
            Column(Modifier.width(84.dp).clickable { onPreview(p.key, null) }) {
                Box(
                    Modifier.size(width = 84.dp, height = 120.dp).clip(RoundedCornerShape(14.dp))
                        .border(if (sel) 2.dp else 1.dp, if (sel) col.accent else col.border, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    WallpaperBackground(p, dark)
                    if (sel) Icon(Icons.Default.Check, null, Modifier.size(20.dp), tint = col.accent)
                }
                Text(p.title, color = col.textSecondary, fontSize = 11.sp, maxLines = 2,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
