/*
 * Suspends while MainActivity.loadContacts runs with the given MessengerViewModel.
 */
package com.lanletro.messenger.ui

class LoadContactsAction(
    private val activity: MainActivity,
    private val vm: MessengerViewModel,
) {
    suspend fun run() = activity.loadContacts(vm)
}
