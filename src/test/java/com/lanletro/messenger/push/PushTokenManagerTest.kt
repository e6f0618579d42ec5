/*
 * Follows the device's push token through a full sign-in and log-out, checking only the server
 * log. With the app's socket disconnected, each message the peer sends should make the server log
 * a PUSH line for the app's user that names that message's id. Such lines must appear after
 * verifyOtp signs in and stop after logout.
 */
package com.lanletro.messenger.push

import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.testing.FreshApp
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.waitUntil
import com.lanletro.messenger.ui.MessengerViewModel
import com.lanletro.messenger.util.Prefs
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** [notifications] the device's push token on the server: registered at sign-in, removed at log-out. */
@RunWith(RobolectricTestRunner::class)
class PushTokenManagerTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val fresh = FreshApp()

    @Test
    fun tokenIsRegisteredAfterSignInAndRemovedAtLogOut() {
        val app = RuntimeEnvironment.getApplication()
        val peer = server.signUp("Кира")
        val phone = ServerRule.newPhone()
        val vm = MessengerViewModel(app)
        vm.requestOtp(phone)
        vm.verifyOtp(phone, server.code(phone), "Лев")
        waitUntil { vm.isAuth.value }
        // The id the sign-in stored, needed both to open the chat and to match the log's PUSH
        // lines.
        val myId = Prefs(app).userId!!
        val chatId = peer.directChatWith(myId)
        AppContainer.socket.disconnect() // offline, so the server pushes (its log's PUSH lines)
        fun pushed(): Boolean {
            // A new message on each try, so an earlier PUSH line cannot satisfy the check after
            // logout.
            val id = peer.sendText(chatId, "пинг").getString("id")
            return server.log.readLines().any { it.startsWith("PUSH user=$myId ") && it.contains(id) }
        }
        waitUntil { pushed() }
        vm.logout()
        waitUntil { !pushed() }
    }
}
