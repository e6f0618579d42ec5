/*
 * Composes one user row from its index. The row is marked selected when its id is in the shared
 * set, and UserRow is given a NewChatScreenUserClick.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanletro.messenger.data.model.User

class NewChatContactContent(
    private val items: List<User>,
    private val groupMode: Boolean,
    private val channelMode: Boolean,
    private val onCreateDirect: (User) -> Unit,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val user = items[idx]
        val isSelected = selected.value.contains(user.id)
        val selectionMode = groupMode || channelMode
        // remember keeps one handler per row until a mode flag, the user or onCreateDirect
        // changes, so recompositions reuse the same object.
        val onClick = remember(groupMode, channelMode, user, onCreateDirect) {
            NewChatScreenUserClick(groupMode, channelMode, user, onCreateDirect, selected)
        }
        UserRow(user, isSelected, selectionMode, onClick = onClick)
    }
}
