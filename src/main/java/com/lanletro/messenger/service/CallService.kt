/*
 * Foreground service that keeps the process, and so the call's microphone and camera, alive while
 * a call is connecting or connected, so the call goes on when the call screen is left. Its
 * notification shares CallNotifier's id, so the ongoing-call notification and the service's are
 * one. start and stop are safe to call repeatedly.
 */
package com.lanletro.messenger.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.R
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.call.CallNotifier
import com.lanletro.messenger.ui.call.CallActivity

class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
        try {
            NotificationHelper.ensureChannels(this)
            val openApp = PendingIntent.getActivity(
                this, 0,
                Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_CALL_SERVICE)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(CallManager.state.value.peerName ?: "Звонок Lanletro")
                .setContentText(if (video) "Видеозвонок" else "Голосовой звонок")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp)
                .build()
            // The manifest declares the phoneCall type (with MANAGE_OWN_CALLS), which covers a VoIP call.
            ServiceCompat.startForeground(this, CallNotifier.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } catch (e: Throwable) {
            Log.w("CallService", "startForeground failed", e)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_VIDEO = "video"

        fun start(context: Context, video: Boolean) {
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra(EXTRA_VIDEO, video))
            }.onFailure { Log.w("CallService", "start failed", it) }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, CallService::class.java)) }
        }
    }
}
