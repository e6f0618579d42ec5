/*
 * Turns a tap on a user row either into a direct-chat request or into an edit of the shared set of
 * selected user ids.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.runtime.MutableState
import com.lanletro.messenger.data.model.User

/** Click on a user row: opens a direct chat, or toggles the user's selection in group or channel mode. */
internal class NewChatScreenUserClick(
    private val groupMode: Boolean,
    private val channelMode: Boolean,
    private val user: User,
    private val onCreateDirect: (User) -> Unit,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
  override operator fun invoke() {
    // A direct chat is requested only when both modes are off. Either mode alone switches the tap
    // to selection.
    if (!groupMode && !channelMode) {
      onCreateDirect(user)
    } else {
      // Toggles by id, so a second tap removes the user. A new set is assigned so that observers
      // of the state see the change.
      selected.value =
          if (selected.value.contains(user.id)) selected.value - user.id else selected.value + user.id
    }
  }
}
