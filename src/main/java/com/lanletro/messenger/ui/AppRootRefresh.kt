/*
 * Reloads the data a route shows, only while the user is signed in; the calls and contacts routes
 * share one contacts load.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Refresh on route change
@Composable
internal fun appRootRefresh(
    vm: MessengerViewModel,
    scope: CoroutineScope,
    isAuth: State<Boolean>,
    route: MutableState<Route>,
    activity: MainActivity,
) {
    // Auth is a key too, so signing in while already on a route reloads that route.
    LaunchedEffect(route.value, isAuth.value) {
        if (isAuth.value && route.value == Route.CHATS) {
            vm.refreshChats()
            vm.syncPublicKey()
            vm.refreshMe()
        }
        else if (isAuth.value && route.value == Route.PROFILE) {
            vm.refreshMe()
        }
        else if (isAuth.value && (route.value == Route.CALLS || route.value == Route.CONTACTS)) {
            // Runs on the outer scope, so a restart of this effect does not cancel the contacts
            // load.
            scope.launch { activity.loadContacts(vm) }
        }
    }
}
