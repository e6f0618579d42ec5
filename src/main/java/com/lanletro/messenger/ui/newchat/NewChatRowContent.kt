/*
 * Composes one user row of the new-chat list from its index. It works out the row's selection
 * state from the shared id set and passes a remembered click handler to UserRow.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanletro.messenger.data.model.User

class NewChatRowContent(
    private val items: List<User>,
    private val groupMode: Boolean,
    private val channelMode: Boolean,
    private val onCreateDirect: (User) -> Unit,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val user = items[idx]
        // Reading selected.value here makes each row recompose when the set changes.
        val isSelected = selected.value.contains(user.id)
        // Either flag turns selection mode on; for example, groupMode false and channelMode true
        // gives true.
        val selectionMode = groupMode || channelMode
        val onClick = remember(groupMode, channelMode, user, onCreateDirect) {
            NewChatScreenUserClick(groupMode, channelMode, user, onCreateDirect, selected)
        }
        UserRow(user, isSelected, selectionMode, onClick = onClick)
    }
}
