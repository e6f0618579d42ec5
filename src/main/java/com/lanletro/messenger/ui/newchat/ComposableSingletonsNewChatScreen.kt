/*
 * Holds two lazy-list item bodies, each an empty 80 dp Spacer, as object fields so each is built
 * once and reused.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared list items for the new chat screen: bottom padding spacers.
object ComposableSingletonsNewChatScreen {
    /**
     * Draws nothing; the 80 dp only reserves height.
     */
    internal val searchResultsEndSpacer: @Composable (LazyItemScope.() -> Unit) =
        {
            Spacer(Modifier.height(80.dp))
        }
    /**
     * Same content as searchResultsEndSpacer, but a separate value, so editing one never changes the other.
     */
    internal val contactsEndSpacer: @Composable (LazyItemScope.() -> Unit) =
        {
            Spacer(Modifier.height(80.dp))
        }
}
