/*
 * Shows a "Close" label in the accent color, as row content such as a button's.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lanletro.messenger.ui.theme.MsgColors

internal class ChatThemeCloseLabel(
    private val colors: MsgColors,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Закрыть", color = colors.accent)
    }
}
