/*
 * Draws the delete icon with its content description as a no-argument composable, tinted with the
 * theme's secondary text colour, for the unpin-all action.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanletro.messenger.ui.theme.MsgColors

// Иконка «Открепить все» в диалоге закреплённых сообщений.
class PinnedUnpinAllIcon(private val c: MsgColors) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(Icons.Filled.Delete, "Открепить все", tint = c.textSecondary)
    }
}
