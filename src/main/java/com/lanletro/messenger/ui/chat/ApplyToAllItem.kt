/*
 * A settings row lets the user choose whether the chat appearance applies to every chat or only to
 * the one identified by scope. Flipping the switch writes the choice through Prefs and then
 * reloads wallpaper, custom path, bubble, dim and blur into the MutableState holders passed in.
 * The caller owns those holders and shares them, so other items reading the same state see the
 * reloaded values.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.util.Prefs

@Composable
internal fun LazyItemScope.ApplyToAllItem(
    colors: MsgColors,
    prefs: Prefs,
    isDark: Boolean,
    scope: String,
    scopeAll: MutableState<Boolean>,
    wpKey: MutableState<String?>,
    customPath: MutableState<String?>,
    bubbleKey: MutableState<String?>,
    dim: MutableState<Float>,
    blur: MutableState<Float>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the two labels take all leftover width, which pushes the Switch to the
        // right edge of the row.
        Column(Modifier.weight(1f)) {
            Text("Применить ко всем чатам", color = colors.textPrimary,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Иначе — только для этого чата",
                color = colors.textSecondary, fontSize = 12.sp)
        }
        Switch(
            checked = scopeAll.value,
            onCheckedChange = {
                scopeAll.value = it
                if (it) prefs.applyAppearanceToAllChats(
                    isDark, wpKey.value, customPath.value,
                    bubbleKey.value, dim.value, blur.value
                ) else prefs.applyToAll = false

                // Reload the appearance now in effect for this scope
                dim.value = prefs.effectiveWallpaperDim(scope, isDark)
                blur.value = prefs.effectiveWallpaperBlur(scope, isDark)
                wpKey.value = prefs.effectiveWallpaper(scope, isDark)
                customPath.value = prefs.effectiveCustomWallpaper(scope, isDark)
                bubbleKey.value = prefs.effectiveBubbleStyle(scope, isDark)
            }
        )
    }
}
