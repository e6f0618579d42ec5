/*
 * Sends the device's boot and connectivity broadcasts to the app under Robolectric and waits for
 * their effects. After boot, work under both unique names must be enqueued. After an
 * internet-capable network appears, the socket must connect and a message sent while offline must
 * be notified. WorkManager is a process-wide singleton, so its static instances are cleared by
 * reflection and all work is cancelled after each test.
 */
package com.lanletro.messenger.work

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.testing.waitUntil
import org.junit.After
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** [notifications] the device's boot and network broadcasts bring the background work and the socket back. */
@RunWith(RobolectricTestRunner::class)
class SystemEventReceiverTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test signs up its own user on the shared
     * server.
     */
    private val me = server.signUp("Ольга")

    /** WorkManager is a process singleton that Robolectric neither starts nor resets: both are done here. */
    private fun dropWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        // Nulling both static instances makes the next getInstance or start-up provider build a
        // fresh WorkManager.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopWorkManager() {
        // Cancels only when a test has started WorkManager, and get() blocks until the
        // cancellation is applied.
        if (WorkManagerImpl.isInitialized()) WorkManager.getInstance(app).cancelAllWork().result.get()
        dropWorkManager()
    }

    @Test
    fun bootReschedulesTheBackgroundWork() {
        signInApp(me)
        // Booted without network yet, so the work waits for it rather than running here.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Cleared before the start-up provider runs, so the provider initialises a new WorkManager
        // for this test.
        dropWorkManager()
        Robolectric.setupContentProvider(InitializationProvider::class.java) // the manifest's start-up provider
        val work = WorkManager.getInstance(app)
        // Counts a unique work as queued while any of its entries is ENQUEUED; with no network,
        // constrained work stays in that state.
        fun queued(name: String) = work.getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED }

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { queued(MessengerWorkScheduler.BG_SYNC) && queued("messenger_poll_periodic") }
    }

    @Test
    fun regainedNetworkReconnectsAndPolls() {
        val peer = server.signUp("Роман")
        val chatId = peer.directChatWith(me.id)
        signInApp(me)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        peer.sendText(chatId, "пока не было сети")
        // The device regains a network with internet access and tells the app.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network is given internet capability before the broadcast, so the receiver
        // sees a usable connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls until the socket connects and the offline message is posted under the chat's
        // notification id.
        waitUntil { AppContainer.socket.connected.value && notifications.getNotification(chatId.hashCode()) != null }
    }
}
