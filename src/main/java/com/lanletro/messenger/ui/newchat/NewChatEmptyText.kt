/*
 * Renders a fixed "nobody found" message as a lazy-list item in the theme's secondary text colour.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.ui.theme.MsgColors

internal class NewChatEmptyText(private val colors: MsgColors) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // fillMaxWidth comes before padding, so the 24dp inset is applied inside the full-width
        // bounds rather than around them.
        Text(
            text = "Никого не найдено",
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            color = colors.textSecondary,
            fontSize = 14.sp,
        )
    }
}
