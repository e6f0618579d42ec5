/*
 * Click handler for a single user row that acts on the shared set of selected user ids in group or
 * channel mode.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.runtime.MutableState
import com.lanletro.messenger.data.model.User

// Opens a direct chat outside group/channel mode, otherwise toggles the user's selection.
private class NewChatUserClick(
    private val groupMode: Boolean,
    private val channelMode: Boolean,
    private val user: User,
    private val onCreateDirect: (User) -> Unit,
    private val selected: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        if (!groupMode && !channelMode) {
            onCreateDirect(user)
        } else {
            val cur = selected.value
            // Assigns a new set instead of mutating the old one: {a} plus b gives {a, b}, and a
            // second tap on b gives {a} again.
            selected.value = if (cur.contains(user.id)) cur - user.id else cur + user.id
        }
    }
}
