/*
 * Renders the search hint as a lazy-list item whose wording follows a shared numeric-mode flag.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.ui.theme.MsgColors

internal class NewChatHintText(
    private val colors: MsgColors,
    private val numericMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the state during composition makes this item recompose when numericMode flips:
        // true asks for at least 3 digits of a number, false for at least 2 characters of a name
        // or @username.
        val isNumeric = numericMode.value
        Text(
            text = if (isNumeric) "Введите минимум 3 цифры номера" else "Введите минимум 2 символа имени или @username",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            color = colors.textSecondary,
            fontSize = 13.sp,
        )
    }
}
