/*
 * Shows, inside a lazy list item, a small gap and then a note in the secondary text color saying
 * that wallpaper and bubble color are saved separately for the light and dark theme on this
 * device.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanletro.messenger.ui.theme.MsgColors

internal class ChatThemeItemContent(
    private val colors: MsgColors,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(10.dp))
        // The color comes from the injected MsgColors, so the note follows the active palette.
        Text(
            "Обои и цвет пузырей сохраняются отдельно для светлой и тёмной темы на этом устройстве.",
            color = colors.textSecondary,
            fontSize = 12.sp
        )
    }
}
