/*
 * Shows the new-contact action. When no handler is given, the field is set up for input inside
 * this row.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanletro.messenger.ui.theme.MsgColors

/**
 * "New contact" action row. Without a handler it switches the search field to numeric input,
 * prefilled with "+7", and focuses it.
 */
@Composable
internal fun LazyItemScope.NewChatScreenNewContactRow(
    colors: MsgColors,
    onNewContact: (() -> Unit)?,
    onQuery: (String) -> Unit,
    searchFocus: FocusRequester,
    numericMode: MutableState<Boolean>,
    query: MutableState<TextFieldValue>,
) {
  ActionRow(Icons.Default.PersonAdd, "Новый контакт", colors.accent) {
    if (onNewContact != null) {
      onNewContact()
    } else {
      // The fallback changes three shared values in turn: numeric mode, the field's text and
      // caret, and the query passed on through onQuery.
      numericMode.value = true
      // TextRange(2) is a collapsed selection at index 2, so the caret sits after both characters
      // and typing appends.
      query.value = TextFieldValue("+7", TextRange(2))
      // Receives the same text the field shows, keeping the query and the field in step.
      onQuery("+7")
      // Focus is requested last, once the field's mode and text are already set.
      searchFocus.requestFocus()
    }
  }
}
