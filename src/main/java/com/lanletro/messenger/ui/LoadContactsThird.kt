/*
 * Another direct call to the activity's loadContacts for the model.
 */
package com.lanletro.messenger.ui

suspend fun loadContactsThird(activity: MainActivity, model: MessengerViewModel) = activity.loadContacts(model)
