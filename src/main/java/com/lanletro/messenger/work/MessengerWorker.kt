/*
 * Runs one background poll when the user is logged in with notifications enabled. It ensures
 * notification channels and push registration, wakes the socket if needed, fetches chats and hands
 * them to NotificationHelper. A socket it opened itself is closed afterwards unless the app is in
 * the foreground. Every step's failure is absorbed, so the worker always returns success and
 * WorkManager never retries it.
 */
package com.lanletro.messenger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.push.PushTokenManager
import com.lanletro.messenger.util.Prefs
import kotlinx.coroutines.delay

/**
 * Background worker that polls chats and shows notifications.
 */
class MessengerWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    val ctx = applicationContext
    val prefs = Prefs(ctx)
    if (!prefs.isLoggedIn || !prefs.notificationsEnabled) return Result.success()
    NotificationHelper.ensureChannels(ctx)
    runCatching { PushTokenManager.ensureRegistered(ctx) }

    val client = AppContainer.socket
    // True only when this worker opened the socket itself.
    val wokeSocket = try {
      if (client.connected.value) {
        false
      } else {
        prefs.token?.let { client.connect(it) }
        // True even when there is no token and connect was not called, so the wait and disconnect
        // still happen.
        true
      }
    } catch (_: Throwable) {
      false
    }
    if (wokeSocket) {
      // Gives the newly opened socket six seconds before the poll.
      runCatching { delay(6_000) }
    }

    runCatching {
      val repo = MessengerRepository(ctx).also { it.backgroundPoll = true }
      val chats = repo.getChats()
      NotificationHelper.handlePolledChats(ctx, chats, AppContainer.activeChatId)
    }
    // Close the socket again if it was opened here and the app is in the background.
    runCatching {
      if (wokeSocket && !AppContainer.isAppForeground) {
        client.disconnect()
      }
    }
    return Result.success()
  }
}
