/*
 * Writes the bottom tab index for the current route into bottomTab.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.MutableState

class BottomTabSync(
    private val route: MutableState<Route>,
    private val bottomTab: MutableState<Int>,
) {
    fun run() {
        // Routes without a bottom tab map to -1.
        bottomTab.value = when (route.value) {
            // Indices 0 to 3 mirror the reverse mapping in AppRootBottomBar.
            Route.CHATS -> 0
            Route.CALLS -> 1
            Route.CONTACTS -> 2
            Route.PROFILE -> 3
            else -> -1
        }
    }
}
