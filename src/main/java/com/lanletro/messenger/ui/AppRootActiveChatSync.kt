/*
 * Mirrors the on-screen chat into AppContainer, so other code sees a chat id only while the chat
 * route shows.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanletro.messenger.AppContainer

@Composable
internal fun appRootActiveChatSync(
    route: MutableState<Route>,
    activeChatId: State<String?>,
) {
    // Both values are keys, so switching chats without leaving the chat route also republishes the
    // id.
    LaunchedEffect(route.value, activeChatId.value) {
        // Publish the open chat id to AppContainer; null when no chat is on screen.
        AppContainer.activeChatId = if (route.value == Route.CHAT) activeChatId.value else null
    }
}
