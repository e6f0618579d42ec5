/*
 * Holds the process-wide singletons and the login/logout hooks that drive the socket. The socket
 * client is built lazily and can be used before init, but the crypto manager and search index need
 * the stored application context and throw through check if touched first. init saves that
 * context, forwards every socket message to the notification helper with the currently open chat,
 * and starts call handling. The two flags are volatile so that a write on one thread is seen by
 * readers on another, such as the message callback.
 */
package com.lanletro.messenger

import android.content.Context
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.local.SearchIndex
import com.lanletro.messenger.data.remote.SocketClient
import com.lanletro.messenger.push.PushTokenManager
import com.lanletro.messenger.util.Prefs

/**
 * Service-locator containing the application-scoped singletons.
 * Initialised once from [MessengerApp.onCreate]; accessible from anywhere
 * inside the process.
 */
object AppContainer {

    val socket: SocketClient by lazy { SocketClient() }

    private lateinit var appContext: Context

    private val crypto: E2EECryptoManager by lazy {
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

    @Volatile var activeChatId: String? = null

    @Volatile var isAppForeground: Boolean = false

    /**
     * Gives null rather than throwing before init, and makes a new Prefs wrapper on every call.
     */
    fun prefs(): Prefs? = if (::appContext.isInitialized) Prefs(appContext) else null

    fun init(context: Context) {
        // Only the application context is kept, so these long-lived singletons never hold on to
        // the Activity or Service that called init.
        this.appContext = context.applicationContext

        // Pass every incoming message to the notification helper together
        // with the chat that is currently open.
        socket.observeMessages { msg ->
            if (!::appContext.isInitialized) return@observeMessages
            // activeChatId is read when each message arrives, so opening another chat affects
            // later notifications without subscribing again.
            com.lanletro.messenger.NotificationHelper.handleIncoming(
                context      = appContext,
                message      = msg,
                activeChatId = activeChatId
            )
        }

        // Initialise call handling
        CallManager.init(context)
    }

    /**
     * Called after a successful login or session restoration.
     * Connects the singleton socket to the server.
     */
    fun onLoggedIn() {
        if (!::appContext.isInitialized) return
        val token = Prefs(appContext).getToken()
        // A missing or blank saved token leaves the socket unconnected, and no error is raised.
        if (!token.isNullOrBlank()) socket.connect(token)
    }

    /** Called on logout — disconnects the socket and unregisters the push token. */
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
            }
        }
    }
}
