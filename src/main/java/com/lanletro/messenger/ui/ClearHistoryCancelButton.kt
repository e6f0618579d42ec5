/*
 * Cancel button that closes the clear-history dialog by setting clearHistoryFor to null without
 * clearing anything.
 */
package com.lanletro.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ClearHistoryCancelButton(clearHistoryFor: MutableState<String?>) {
    // Created once and kept across recompositions.
    val onClick = remember { { clearHistoryFor.value = null } }
    TextButton(onClick = onClick, content = `ComposableSingletons$MainActivityKt`.cancelLabel)
}
