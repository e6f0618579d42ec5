/*
 * Shows the new-group action row in the accent colour.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.runtime.Composable
import com.lanletro.messenger.ui.theme.MsgColors

/** "New group" action row. */
@Composable
internal fun LazyItemScope.NewChatScreenNewGroupRow(colors: MsgColors, onNewGroup: (() -> Unit)?) {
  // A null handler still leaves the row visible, but the safe call makes the tap do nothing.
  ActionRow(Icons.Default.Group, "Новая группа", colors.accent) { onNewGroup?.invoke() }
}
