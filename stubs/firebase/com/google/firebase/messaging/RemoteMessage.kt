/*
 * Stand-in for Google's push service (Firebase Cloud Messaging), which can't be had here. A push as
 * it reaches FirebaseMessagingService: its data pairs, an optional notification block and the time
 * the server sent it. A delivery intent carries the data pairs as string extras, and the notification
 * block and send time under the EXTRA_* keys below.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    /** Milliseconds since the epoch; 0 when unknown. */
    val sentTime: Long = 0L,
) {
    class Notification(val title: String?, val body: String?)

    companion object {
        const val EXTRA_TITLE = "notification_title"
        const val EXTRA_BODY = "notification_body"
        const val EXTRA_SENT_TIME = "sent_time"

        fun fromExtras(extras: Bundle?): RemoteMessage {
            if (extras == null) return RemoteMessage(emptyMap())
            val data = extras.keySet()
                .filter { it != EXTRA_TITLE && it != EXTRA_BODY && it != EXTRA_SENT_TIME }
                .mapNotNull { key -> extras.getString(key)?.let { key to it } }
                .toMap()
            val title = extras.getString(EXTRA_TITLE)
            val body = extras.getString(EXTRA_BODY)
            val notification = if (title != null || body != null) Notification(title, body) else null
            return RemoteMessage(data, notification, extras.getLong(EXTRA_SENT_TIME, 0L))
        }
    }
}
