/*
 * Confirm button that clears the chat's history and closes the dialog by setting clearHistoryFor
 * to null.
 */
package com.lanletro.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ClearHistoryConfirmButton(model: MessengerViewModel, chatId: String, clearHistoryFor: MutableState<String?>) {
    // The handler is reused until model or chatId changes.
    val onClick = remember(model, chatId) {
        {
            model.clearHistory(chatId)
            clearHistoryFor.value = null
        }
    }
    TextButton(onClick = onClick, content = `ComposableSingletons$MainActivityKt`.clearLabel)
}
