/*
 * Posts, replaces and removes the single call notification: show builds the incoming-call version
 * with full-screen, accept and decline intents, showActive swaps it for a quiet ongoing one, and
 * cancel removes it. All three share one notification id, so whichever was posted last is the one
 * on screen. Each method does nothing when the context is null and swallows every Throwable, so a
 * failed post, for example one refused for lack of notification permission, leaves no trace.
 */
package com.lanletro.messenger.call

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.R
import com.lanletro.messenger.ui.call.CallActivity

object CallNotifier {
    data class CallUi(
        val callId: String,
        val peerName: String?,
        val video: Boolean,
    )

    /**
     * Posting again with the same id replaces the existing notification, so calling showActive
     * after show turns the ringing notification into the in-call one without a separate cancel.
     */
    internal const val NOTIFICATION_ID = NotificationHelper.CALL_NOTIFICATION_ID

    fun show(context: Context?, call: CallUi) {
        if (context == null) return
        try {
            NotificationHelper.ensureChannels(context)
            // Request code 0 and the CallActivity target match the openApp intent in showActive.
            // With FLAG_UPDATE_CURRENT, whichever method runs last replaces the extras, so
            // showActive drops incoming_call_id from this PendingIntent.
            val openApp = PendingIntent.getActivity(
                context, 0,
                Intent(context, CallActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("incoming_call_id", call.callId)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Accept and decline use request codes 1 and 2 with different actions, so they stay as
            // two separate PendingIntents, and each carries the call id in its extras. Accept opens
            // CallActivity itself, which accepts the call: Android 12 and later refuse an activity
            // start from a receiver that a notification's action reached.
            val accept = PendingIntent.getActivity(
                context, 1,
                Intent(context, CallActivity::class.java).apply {
                    action = CallActionReceiver.ACTION_ACCEPT
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra(CallActionReceiver.EXTRA_CALL_ID, call.callId)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val decline = PendingIntent.getBroadcast(
                context, 2,
                Intent(context, CallActionReceiver::class.java).apply {
                    action = CallActionReceiver.ACTION_DECLINE
                    putExtra(CallActionReceiver.EXTRA_CALL_ID, call.callId)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // With peerName null, the title falls back to the fixed text, and the video flag picks
            // which of the two body texts is shown.
            val title = call.peerName ?: "Входящий звонок"
            val body = if (call.video) "Видеозвонок" else "Голосовой звонок"
            // Maximum priority, the call category and a full-screen intent let a ringing call open
            // CallActivity directly. Ongoing keeps the notification from being swiped away while
            // it rings.
            val notification = NotificationCompat.Builder(context, NotificationHelper.CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setOngoing(true)
                .setFullScreenIntent(openApp, true)
                .setContentIntent(openApp)
                .addAction(0, "Отклонить", decline)
                .addAction(0, "Принять", accept)
                .build()
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: Throwable) {
        }
    }

    fun showActive(context: Context?, peerName: String? = null) {
        if (context == null) return
        try {
            NotificationHelper.ensureChannels(context)
            val openApp = PendingIntent.getActivity(
                context, 0,
                Intent(context, CallActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // This uses a separate low-priority channel and setOnlyAlertOnce, so repeated
            // showActive calls update the text without sounding again.
            val notification = NotificationCompat.Builder(context, NotificationHelper.CHANNEL_CALL_SERVICE)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(peerName ?: "Звонок Lanletro")
                .setContentText("Идёт разговор")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp)
                .build()
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: Throwable) {
        }
    }

    fun cancel(context: Context?) {
        if (context == null) return
        try {
            // The same id as show and showActive, so this removes whichever of the two
            // notifications is currently posted.
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (_: Throwable) {
        }
    }
}
