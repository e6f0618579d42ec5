/*
 * Draws MaxBottomBar for the selected tab, passing totalUnread as unreadChats, and turns a tapped
 * tab index back into a route.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanletro.messenger.ui.components.MaxBottomBar
import com.lanletro.messenger.ui.theme.MsgColors

class AppRootBottomBar(
    private val totalUnread: Int,
    private val colors: MsgColors,
    private val bottomTab: MutableState<Int>,
    private val route: MutableState<Route>,
) {
    @Composable
    operator fun invoke() {
        // No bar on routes without a tab.
        if (bottomTab.value < 0) return
        MaxBottomBar(
            selected = bottomTab.value,
            onSelect = { i ->
                route.value = when (i) {
                    // Selecting a tab only sets the route, and bottomTab follows once
                    // BottomTabSync runs: index 2 gives CONTACTS, which maps back to 2, and any
                    // other index gives CHATS.
                    0 -> Route.CHATS
                    1 -> Route.CALLS
                    2 -> Route.CONTACTS
                    3 -> Route.PROFILE
                    else -> Route.CHATS
                }
            },
            unreadChats = totalUnread,
            colors = colors,
        )
    }
}
