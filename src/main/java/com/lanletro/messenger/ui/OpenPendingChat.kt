/*
 * Opens the pending chat once isAuth is true and chats contains its id, then switches to the chat
 * route and clears both pending ids.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanletro.messenger.data.model.Chat

class OpenPendingChat(
    private val vm: MessengerViewModel,
    private val activity: MainActivity,
    private val pendingOpenChat: MutableState<String?>,
    private val isAuth: State<Boolean>,
    private val chats: State<List<Chat>>,
    private val route: MutableState<Route>,
) {
    fun run() {
        val pid = pendingOpenChat.value ?: return
        if (!isAuth.value) return
        // An unlisted id stays pending, so a later call can still open it.
        if (chats.value.any { it.id == pid }) {
            vm.openChat(pid)
            route.value = Route.CHAT
            pendingOpenChat.value = null
            activity.pendingChatId = null
        }
    }
}
