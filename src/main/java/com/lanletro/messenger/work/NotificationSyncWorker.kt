/*
 * Runs one background notification pass, but only for a logged-in user with notifications enabled.
 * It first connects the socket if it is down and waits for it, then polls chats and hands them to
 * NotificationHelper along with the active chat id. It disconnects only the connection it opened
 * itself, and only while the app is in the background, then schedules its own next run. Each step
 * sits in runCatching, so a failed step never blocks the steps after it.
 */
package com.lanletro.messenger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.util.Prefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Фоновий ресинк сповіщень: за потреби тимчасово підключає WS, опитує чати через
 * [MessengerRepository] і передає їх у [NotificationHelper].
 */
class NotificationSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        // This early return comes before rescheduling, so the self-scheduling chain stops here
        // until something else schedules it again.
        if (!prefs.isLoggedIn || !prefs.notificationsEnabled) return Result.success()

        NotificationHelper.ensureChannels(ctx)

        val socket = AppContainer.socket
        var justConnected = false
        runCatching {
            if (socket.connected.value != true) {
                prefs.token?.let { socket.connect(it) }
                // The 6,000 ms wait gives the connection time to come up before polling, and the
                // inner runCatching keeps a failed wait from skipping the justConnected flag.
                runCatching { delay(6_000) }
                justConnected = true
            }
        }

        // Фоновий поллінг: отримуємо чати і показуємо сповіщення (крім активного чату).
        runCatching {
            val repo = MessengerRepository(ctx)
            repo.backgroundPoll = true
            val chats = repo.getChats()
            NotificationHelper.handlePolledChats(ctx, chats, AppContainer.activeChatId)
        }

        // Від'єднуємо лише сокет, підключений цим воркером, якщо застосунок у фоні.
        runCatching {
            if (justConnected && !AppContainer.isAppForeground) {
                socket.disconnect()
            }
        }

        // Самоперепланування наступного запуску. A cancelled worker (on logout, for example) ends
        // here instead: the runCatching blocks above also catch its cancellation.
        coroutineContext.ensureActive()
        MessengerWorkScheduler.scheduleBackgroundSync(ctx, MessengerWorkScheduler.BG_SYNC_INTERVAL_MIN)
        return Result.success()
    }
}
