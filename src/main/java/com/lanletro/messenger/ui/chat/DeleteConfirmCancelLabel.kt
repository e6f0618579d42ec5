/*
 * Supplies the cancel-button label for the delete confirmation dialog as RowScope content, drawn
 * in the theme's secondary text colour.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanletro.messenger.ui.theme.MsgColors

// Содержимое кнопки «Отмена» в диалоге подтверждения удаления.
class DeleteConfirmCancelLabel(private val c: MsgColors) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(buttonScope: RowScope) {
        Text("Отмена", color = c.textSecondary)
    }
}
