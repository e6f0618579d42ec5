/*
 * Builds composable content for a close icon tinted with the theme's secondary text colour.
 * "Отмена" is passed as its content description.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanletro.messenger.ui.theme.MsgColors

private fun closeIconContent(c: MsgColors): @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Отмена", tint = c.textSecondary)
}
