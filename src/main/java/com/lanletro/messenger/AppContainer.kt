/*
 * Holds the process-wide singletons and the login/logout hooks that drive the socket. The socket
 * client is built lazily and can be used before init, but the crypto manager and search index need
 * the stored application context and throw through check if touched first. init saves that
 * context, forwards every socket message to the notification helper with the currently open chat
 * (subscribing once), starts call handling and registers the connectivity receiver. The two flags are volatile so that a write on one thread is seen by
 * readers on another, such as the message callback.
 */
package com.lanletro.messenger

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.local.SearchIndex
import com.lanletro.messenger.data.remote.SocketClient
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.push.PushTokenManager
import com.lanletro.messenger.util.Prefs
import com.lanletro.messenger.work.ConnectivityReceiver
import com.lanletro.messenger.work.MessengerWorkScheduler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Service-locator containing the application-scoped singletons.
 * Initialised once from [MessengerApp.onCreate]; accessible from anywhere
 * inside the process.
 */
object AppContainer {

    val socket: SocketClient by lazy { SocketClient() }

    private lateinit var appContext: Context

    @get:JvmName("cryptoManager") val crypto: E2EECryptoManager by lazy {
        // check throws IllegalStateException before init; Kotlin's lazy does not cache a thrown
        // initializer, so a later access after init still builds the object.
        check(::appContext.isInitialized) { "AppContainer not initialized" }
        E2EECryptoManager(appContext)
    }

    val searchIndex: SearchIndex by lazy {
        check(::appContext.isInitialized) { "AppContainer not initialized" }
        SearchIndex(appContext)
    }

    fun getCrypto(): E2EECryptoManager = crypto

    /** The process's one repository (REST, socket sends, E2EE helpers). */
    val repository: MessengerRepository by lazy {
        check(::appContext.isInitialized) { "AppContainer not initialized" }
        MessengerRepository(appContext)
    }

    @Volatile var activeChatId: String? = null

    @Volatile var isAppForeground: Boolean = false

    /**
     * Gives null rather than throwing before init, and makes a new Prefs wrapper on every call.
     */
    fun prefs(): Prefs? = if (::appContext.isInitialized) Prefs(appContext) else null

    /** Set by the first init, so later calls (from receivers) add no second message listener. */
    private val started = AtomicBoolean(false)

    /** The application the connectivity receiver is registered with. */
    private var receiverHost: Context? = null

    fun init(context: Context) {
        // Only the application context is kept, so these long-lived singletons never hold on to
        // the Activity or Service that called init.
        this.appContext = context.applicationContext
        registerConnectivityReceiver()

        // Pass every incoming message to the notification helper together
        // with the chat that is currently open.
        if (started.compareAndSet(false, true)) socket.observeMessages { msg ->
            if (!::appContext.isInitialized) return@observeMessages
            // activeChatId is read when each message arrives, so opening another chat affects
            // later notifications without subscribing again.
            NotificationHelper.handleIncoming(
                context      = appContext,
                message      = msg,
                activeChatId = activeChatId
            )
        }

        // Initialise call handling
        CallManager.init(context)
    }

    /** Android 7+ delivers CONNECTIVITY_ACTION only to receivers registered at run time. */
    @Synchronized private fun registerConnectivityReceiver() {
        if (receiverHost === appContext) return
        receiverHost = appContext
        @Suppress("DEPRECATION")
        ContextCompat.registerReceiver(
            appContext, ConnectivityReceiver(),
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Called after a successful login or session restoration.
     * Connects the singleton socket to the server.
     */
    fun onLoggedIn() {
        if (!::appContext.isInitialized) return
        val token = Prefs(appContext).token
        // A missing or blank saved token leaves the socket unconnected, and no error is raised.
        if (!token.isNullOrBlank()) socket.connect(token)
    }

    /** Called on logout — disconnects the socket, unregisters the push token, cancels background work. */
    fun onLogout() {
        // The disconnect and the reset of the open chat run even before init, because only the
        // push unregistration needs the context; runCatching swallows failures from unregistering,
        // so logout still completes.
        socket.disconnect()
        activeChatId = null
        // Unregister push token so this device no longer receives pushes.
        runCatching {
            if (::appContext.isInitialized) {
                PushTokenManager.unregister(appContext)
                MessengerWorkScheduler.cancel(appContext)
            }
        }
    }
}
