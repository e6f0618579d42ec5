/*
 * Sends the user's current position into a chat, falling back to the last known location if
 * needed, and always calls onDone afterwards.
 */
package com.lanletro.messenger.ui

import android.widget.Toast
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.util.LocationHelper
import kotlinx.coroutines.withTimeoutOrNull

suspend fun sendCurrentLocation(activity: MainActivity, model: MessengerViewModel, chat: Chat, onDone: () -> Unit) {
    // Waits at most five seconds for a fresh fix.
    val loc = withTimeoutOrNull(5_000) { fetchLocation(activity) } ?: LocationHelper.getLastKnown(activity)
    if (loc != null) model.sendLocation(chat.id, loc.first, loc.second) else Toast.makeText(activity, "Не удалось получить геопозицию", Toast.LENGTH_SHORT).show()
    onDone()
}
