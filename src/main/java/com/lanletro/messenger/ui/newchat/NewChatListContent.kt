/*
 * Wraps the new-chat list's state and callbacks in a function object that a lazy list can run as
 * its content block. It keeps nothing of its own beyond the values passed in at construction.
 */
package com.lanletro.messenger.ui.newchat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.lanletro.messenger.ui.theme.MsgColors

/** Content of the new-chat list; hands its captured state on to [newChatListContent]. */
class NewChatListContent(
    val groupMode: Boolean,
    val channelMode: Boolean,
    val count: Int,
    val colors: MsgColors,
    val onNewGroup: (() -> Unit)?,
    val onNewContact: (() -> Unit)?,
    val onQuery: (String) -> Unit,
    val searchFocus: FocusRequester,
    val numericMode: MutableState<Boolean>,
    val query: MutableState<TextFieldValue>,
    val onNewCommunity: (() -> Unit)?,
    val context: Context,
    val onFindContacts: () -> Unit,
    val contactsPerm: ManagedActivityResultLauncher<String, Boolean>,
    val showContacts: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
  /**
   * Runs each time the lazy list builds its content. Every captured value is read fresh from the
   * fields, so it reflects the state objects as they are at that moment.
   */
  override operator fun invoke(scope: LazyListScope) {
    // The arguments are positional, so their order must match the callee's. Several neighbours
    // share a type, such as the three nullable handlers or numericMode and showContacts. Swapping
    // those would still compile but would route state to the wrong row.
    newChatListContent(groupMode, channelMode,
        count, colors, onNewGroup, onNewContact, onQuery, searchFocus, numericMode, query,
        onNewCommunity, context, onFindContacts, contactsPerm, showContacts, scope)
  }
}
