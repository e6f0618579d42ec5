/*
 * Draws the "Моё фото" tile in the chat background gallery, which shows either the user's chosen
 * image or a placeholder icon. It reads `customPathState` and `wpKeyState` during composition, so
 * any change to either state redraws the tile. Tapping the tile opens the system image picker
 * through the supplied `gallery` launcher. A check mark appears only when the custom image exists
 * on disk and no preset wallpaper key is set.
 */
package com.lanletro.messenger.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanletro.messenger.ui.theme.MsgColors
import java.io.File

/** Ячейка «Моё фото» в галерее BG-тем. */
internal class ChatThemeGalleryItem(
    private val colors: MsgColors,
    private val gallery: ManagedActivityResultLauncher<String, Uri?>,
    private val customPathState: MutableState<String?>,
    private val wpKeyState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column {
            Text(
                text = "Моё фото",
                color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            // The path is read once and reused for the border and the image, so both always agree
            // within one composition.
            val customPath = customPathState.value
            // Keyed on `gallery`, so the click lambda is rebuilt only when the launcher changes.
            val onTapGallery = remember(gallery) {
                { gallery.launch("image/*") }
            }
            // The border depends only on whether a path is set, not on whether the file exists. A
            // set path gives a 2 dp accent border; no path gives a 1 dp plain border.
            Box(
                modifier = Modifier
                    .size(width = 84.dp, height = 120.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surfaceAlt)
                    .border(
                        width = if (customPath != null) 2.dp else 1.dp,
                        color = if (customPath != null) colors.accent else colors.border,
                        shape = RoundedCornerShape(14.dp),
                    )
                    .clickable(onClick = onTapGallery),
                contentAlignment = Alignment.Center,
            ) {
                // If the path is set but the file has been deleted, the placeholder icon is shown
                // while the border stays highlighted.
                val file = customPath?.let { File(it) }
                if (file != null && file.exists()) {
                    // `Crop` fills the whole 84×120 dp tile, trimming the image instead of
                    // letterboxing it.
                    AsyncImage(
                        model = file,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The check mark shows only while no preset wallpaper is selected.
                    if (wpKeyState.value == null) {
                        Box(
                            modifier = Modifier
                                .size(26.dp).clip(CircleShape).background(colors.accent),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Default.Check, null,
                                modifier = Modifier.size(16.dp), tint = Color.White,
                            )
                        }
                    }
                } else {
                    // This placeholder shows when no path is set or when the file at the stored
                    // path is missing.
                    Icon(
                        Icons.Default.PhotoLibrary, null,
                        modifier = Modifier.size(28.dp),
                        tint = colors.textSecondary,
                    )
                }
            }
        }
    }
}
