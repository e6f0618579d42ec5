/*
 * Shows any pending toast text once as a short toast, then has the view model clear it; null does
 * nothing.
 */
package com.lanletro.messenger.ui

import android.widget.Toast
import androidx.compose.runtime.State

internal suspend fun showPendingToast(
    toast: State<String?>,
    ctx: MainActivity,
    vm: MessengerViewModel,
) {
    val t = toast.value
    if (t != null) {
        Toast.makeText(ctx, t, Toast.LENGTH_SHORT).show()
        vm.clearToast()
    }
}
