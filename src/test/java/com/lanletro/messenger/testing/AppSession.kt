package com.lanletro.messenger.testing

import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.local.SearchIndex
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.util.Prefs
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * Robolectric gives each test a new application, but AppContainer's singletons live as long as the
 * JVM, as they would for a process. This makes the state a fresh process would have: the socket
 * dropped and the context-bound singletons built again for this test's application.
 */
fun resetApp() {
    AppContainer.socket.disconnect()
    AppContainer.activeChatId = null
    val app = RuntimeEnvironment.getApplication()
    // The delegates are static final; their SynchronizedLazyImpl is set back to "not yet built".
    val unset = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)
    fun renew(name: String, build: () -> Any) {
        val lazy = AppContainer::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, build)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, unset)
    }
    renew("crypto") { E2EECryptoManager(app) }
    renew("searchIndex") { SearchIndex(app) }
    renew("repository") { MessengerRepository(app) }
}

/** resetApp before each test, for test classes that start the app signed out. */
class FreshApp : ExternalResource() {
    override fun before() = resetApp()
}

/**
 * The app's session as a finished sign-in leaves it (the token and user id in Prefs), for tests that
 * start MainActivity signed in. Call before the activity starts.
 */
fun signInApp(user: TestUser) {
    resetApp()
    Prefs(RuntimeEnvironment.getApplication()).apply {
        token = user.token
        userId = user.id
        fullName = user.name
        phone = user.phone
    }
}

/**
 * Waits until [condition] holds, running the main looper's queued work meanwhile (view-model
 * coroutines, delivered broadcasts), for tests that drive the app without a compose host.
 */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}
