/*
 * Sets the shared route state to CHATS, showing the chat list.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.MutableState

internal fun backToChatsFromNewChannel(route: MutableState<Route>) {
    route.value = Route.CHATS
}
