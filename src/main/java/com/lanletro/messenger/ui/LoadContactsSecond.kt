/*
 * Runs the activity's loadContacts with the given view model, nothing more.
 */
package com.lanletro.messenger.ui

suspend fun loadContactsSecond(activity: MainActivity, model: MessengerViewModel) = activity.loadContacts(model)
