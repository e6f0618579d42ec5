/*
 * Handles the accept and decline broadcasts for an incoming call. Both paths update CallManager
 * before cancelling the call notification, and accept also brings up CallActivity. Any other
 * action is ignored.
 */
package com.lanletro.messenger.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanletro.messenger.ui.call.CallActivity

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ACCEPT -> {
                CallManager.acceptIncoming()
                CallNotifier.cancel(context)
                // If the launch fails, the call still stays accepted and the notification stays
                // cancelled.
                try {
                    val activity = Intent(context, CallActivity::class.java).apply {
                        // NEW_TASK is needed to start an activity from a receiver context.
                        // CLEAR_TOP reuses a running CallActivity instead of stacking another.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    context.startActivity(activity)
                } catch (_: Throwable) {
                    // Ошибку запуска активности игнорируем.
                }
            }
            ACTION_DECLINE -> {
                CallManager.declineIncoming()
                CallNotifier.cancel(context)
            }
        }
    }

    companion object {
        const val ACTION_ACCEPT = "com.lanletro.messenger.call.ACCEPT"
        const val ACTION_DECLINE = "com.lanletro.messenger.call.DECLINE"
        const val EXTRA_CALL_ID = "call_id"
    }
}
