/*
 * Loads the stored call log into shared state when the calls or contacts route opens.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState

import com.lanletro.messenger.call.CallManager

import com.lanletro.messenger.data.model.CallLogEntry

// Refresh on route change
@Composable
internal fun appRootCallLogRefresh(
    vm: MessengerViewModel,
    route: MutableState<Route>,
    callLog: MutableState<List<CallLogEntry>>,
) {
    // Keyed on the route and the call phase, so the list is read once per entry and again when a
    // call placed from the tab ends; other routes leave it as it was.
    val phase = CallManager.state.collectAsState().value.phase
    LaunchedEffect(route.value, phase) {
        if (route.value == Route.CALLS || route.value == Route.CONTACTS) {
            // Call history comes from local storage
            callLog.value = vm.repo.prefs.callLog()
        }
    }
}
