/*
 * Loads the stored call log into shared state when the calls or contacts route opens.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.lanletro.messenger.data.model.CallLogEntry

// Refresh on route change
@Composable
internal fun appRootCallLogRefresh(
    vm: MessengerViewModel,
    route: MutableState<Route>,
    callLog: MutableState<List<CallLogEntry>>,
) {
    // Keyed only on the route, so the list is read once per entry; other routes leave it as it
    // was.
    LaunchedEffect(route.value) {
        if (route.value == Route.CALLS || route.value == Route.CONTACTS) {
            // Call history comes from local storage
            callLog.value = vm.repo.prefs.callLog()
        }
    }
}
