/*
 * Navigates to the chat list by writing Route.CHATS into route.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.MutableState

internal fun backToChatsFromNewGroup(route: MutableState<Route>) {
    route.value = Route.CHATS
}
