/*
 * Shows the new-community action row in the accent colour.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.runtime.Composable
import com.lanletro.messenger.ui.theme.MsgColors

/** "New community" action row. */
@Composable
internal fun LazyItemScope.NewChatScreenNewCommunityRow(colors: MsgColors, onNewCommunity: (() -> Unit)?) {
  // With a null handler the row is still drawn, but the safe call makes tapping it do nothing.
  ActionRow(Icons.Default.Public, "Новое сообщество", colors.accent) { onNewCommunity?.invoke() }
}
