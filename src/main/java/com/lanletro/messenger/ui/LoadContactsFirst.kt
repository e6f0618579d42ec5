/*
 * Delegates contact loading to the activity's loadContacts for this model.
 */
package com.lanletro.messenger.ui

suspend fun loadContactsFirst(activity: MainActivity, model: MessengerViewModel) = activity.loadContacts(model)
