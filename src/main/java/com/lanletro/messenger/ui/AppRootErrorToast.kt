/*
 * Shows each error message as a short toast, then clears it in the view model.
 */
package com.lanletro.messenger.ui

import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

@Composable
internal fun appRootErrorToast(
    error: State<String?>,
    activity: MainActivity,
    vm: MessengerViewModel,
) {
    LaunchedEffect(error.value) {
        // A null value shows nothing.
        error.value?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show(); vm.clearError() }
    }
}
