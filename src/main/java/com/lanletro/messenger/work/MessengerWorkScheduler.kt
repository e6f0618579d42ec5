/*
 * Enqueues WorkManager jobs that poll for messages, all requiring a connected network. These are a
 * one-off NotificationSyncWorker under BG_SYNC, a periodic MessengerWorker, and an on-demand
 * one-off MessengerWorker. schedule sets up the two standing jobs, pollNow adds an immediate poll,
 * and cancel removes all three unique names. Every enqueue and cancel is wrapped in runCatching,
 * so WorkManager failures are silently dropped.
 */
package com.lanletro.messenger.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object MessengerWorkScheduler {
  private const val PERIODIC = "messenger_poll_periodic"
  private const val ONE_TIME = "messenger_poll_now"
  const val BG_SYNC = "plus_messenger_bg_sync"

  private val network = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

  fun schedule(context: Context) {
    scheduleBackgroundSync(context)
    schedulePeriodic(context)
  }

  /** Minutes NotificationSyncWorker waits before its next run, below the periodic minimum. */
  const val BG_SYNC_INTERVAL_MIN = 5L

  fun scheduleBackgroundSync(context: Context, delayMinutes: Long = 0L) {
    runCatching {
      val work = OneTimeWorkRequestBuilder<NotificationSyncWorker>()
        .setConstraints(network)
        .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
        .build()
      // REPLACE cancels a pending or running sync and starts a fresh one, so repeated calls never
      // stack.
      WorkManager.getInstance(context).enqueueUniqueWork(
        BG_SYNC,
        ExistingWorkPolicy.REPLACE,
        work,
      )
    }
  }

  fun schedulePeriodic(context: Context) {
    runCatching {
      // 15 minutes is the shortest period WorkManager allows for periodic work.
      val req = PeriodicWorkRequestBuilder<MessengerWorker>(15, TimeUnit.MINUTES)
        .setConstraints(network)
        .build()
      // KEEP leaves an existing periodic job untouched, so repeated calls do not reset its
      // schedule.
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        PERIODIC,
        ExistingPeriodicWorkPolicy.KEEP,
        req,
      )
    }
  }

  fun pollNow(context: Context) {
    // Starts the background sync and replaces any pending one-off poll.
    scheduleBackgroundSync(context)
    runCatching {
      val req = OneTimeWorkRequestBuilder<MessengerWorker>()
        .setConstraints(network)
        .build()
      WorkManager.getInstance(context).enqueueUniqueWork(
        ONE_TIME,
        ExistingWorkPolicy.REPLACE,
        req,
      )
    }
  }

  fun cancel(context: Context) {
    runCatching {
      val wm = WorkManager.getInstance(context)
      wm.cancelUniqueWork(BG_SYNC)
      wm.cancelUniqueWork(PERIODIC)
      wm.cancelUniqueWork(ONE_TIME)
    }
  }
}
