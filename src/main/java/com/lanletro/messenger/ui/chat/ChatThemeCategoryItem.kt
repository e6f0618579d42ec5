/*
 * Draws one wallpaper category name as a bold 15 sp heading row in the chat background gallery
 * list.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.ui.theme.MsgColors

/** Заголовок категории обоев в галерее BG-тем. */
internal class ChatThemeCategoryItem(
    private val colors: MsgColors,
    private val cat: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The `cat` string is shown exactly as passed in, with no formatting applied.
        Text(
            text = cat,
            color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
