/*
 * Handles boot, package replacement and clock or timezone broadcasts by initialising AppContainer
 * and rescheduling work, but only for a logged-in user. The two calls are wrapped separately, so
 * an init failure still lets scheduling run.
 */
package com.lanletro.messenger.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.util.Prefs

/**
 * Re-schedules background work after reboot, app update or time/timezone change.
 * Пропускаємо, коли юзер не увійшов.
 */
class SystemEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action !in ACTIONS) return
        val appCtx = context.applicationContext
        if (!Prefs(appCtx).isLoggedIn) return
        Log.d(TAG, "system event: $action")
        runCatching { AppContainer.init(appCtx) }
        runCatching { MessengerWorkScheduler.schedule(appCtx) }
    }

    companion object {
        private const val TAG = "SystemEventReceiver"
        /**
         * The quick-boot action is given as a plain string because Intent has no constant for it,
         * and any action outside this set is dropped early in onReceive.
         */
        private val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            "android.intent.action.QUICKBOOT_POWERON"
        )
    }
}
