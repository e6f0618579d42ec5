/*
 * While on the group-info route it loads the members of the active chat, skipping a null chat id.
 * On any other route it clears them.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun syncGroupMembers(
    vm: MessengerViewModel,
    route: MutableState<Route>,
    activeChatId: State<String?>,
) {
    if (route.value == Route.GROUP_INFO) {
        val id = activeChatId.value
        if (id != null) vm.loadGroupMembers(id)
    } else {
        vm.clearGroupMembers()
    }
}
