/*
 * A card with two sliders edits the wallpaper dim and blur for one scope and theme. Every change
 * updates the shared MutableState and saves to Prefs at once.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.util.Prefs

@Composable
internal fun LazyItemScope.WallpaperSlidersItem(
    colors: MsgColors,
    prefs: Prefs,
    scope: String?,
    isDark: Boolean,
    dim: MutableState<Float>,
    blur: MutableState<Float>
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .padding(12.dp)
    ) {
        Text("Затемнение", color = colors.textPrimary, fontSize = 13.sp)
        // No valueRange is given, so the Material3 default of 0f to 1f applies. Every drag event
        // also writes to Prefs, so intermediate positions are saved as well, not only the final
        // one.
        Slider(
            value = dim.value,
            onValueChange = { dim.value = it; prefs.setWallpaperDim(scope, isDark, it) }
        )
        Text("Размытие", color = colors.textPrimary, fontSize = 13.sp)
        // Blur is keyed by scope and isDark, like dim, so light and dark themes each keep their
        // own value for the same chat.
        Slider(
            value = blur.value,
            onValueChange = { blur.value = it; prefs.setWallpaperBlur(scope, isDark, it) }
        )
    }
}
