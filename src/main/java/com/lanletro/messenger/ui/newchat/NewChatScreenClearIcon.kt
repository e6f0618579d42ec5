/*
 * Draws the search field's clear icon, tinted with the theme's secondary text colour.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanletro.messenger.ui.theme.MsgColors

/** Clear icon of the search field. */
@Composable
internal fun NewChatScreenClearIcon(colors: MsgColors) {
  // The Russian text is the content description for accessibility, not visible text.
  Icon(Icons.Default.Clear, "Очистить", tint = colors.textSecondary)
}
