/*
 * Runs NotificationSyncWorker's doWork directly under Robolectric against a shared test server, as
 * WorkManager would while the app is closed. A peer sends a text before the app signs in, so the
 * worker must fetch it itself. The test then checks three things: the worker reports success, a
 * notification with that exact text is posted, and the socket the worker opened is closed again.
 * The notification permission is granted before doWork runs, so posting is allowed.
 */
package com.lanletro.messenger.work

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors

/** [notifications] the background poll, run as WorkManager runs it, while the app is closed. */
@RunWith(RobolectricTestRunner::class)
class NotificationSyncWorkerTest {
    /**
     * One server is started for the whole class and shared by its tests.
     */
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    /** What WorkManager hands a worker it starts (work-testing is not on the class path). */
    private fun params(): WorkerParameters {
        val executor = Executors.newSingleThreadExecutor()
        // Arguments are built by hand in WorkerParameters' order. The last two are the progress
        // and foreground updaters: each returns a fresh future that is never completed.
        return WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
    }

    @Test
    fun backgroundPollNotifiesAMessageReceivedWhileTheAppWasClosed() {
        val app = RuntimeEnvironment.getApplication()
        val me = server.signUp("Маша")
        val peer = server.signUp("Никита")
        val chatId = peer.directChatWith(me.id)
        peer.sendText(chatId, "пока тебя не было")
        signInApp(me)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        assertEquals(ListenableWorker.Result.success(), runBlocking { NotificationSyncWorker(app, params()).doWork() })
        // The worker's notification id for a chat is chatId.hashCode(), so the test looks it up by
        // that id.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(chatId.hashCode())
        assertEquals("пока тебя не было", posted!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertFalse(AppContainer.socket.connected.value) // the socket it opened is closed again
    }
}
