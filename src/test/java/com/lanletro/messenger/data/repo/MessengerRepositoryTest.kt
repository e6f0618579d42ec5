/*
 * Drives MessengerViewModel and the app's socket against the real test server, without a UI. It
 * checks three paths: paging back through history, connecting the socket twice, and server error
 * answers reaching the view model's error state. FreshApp rebuilds the app's singletons before
 * each test, and signInApp writes a session into Prefs before a view model is built. Every wait
 * runs the main looper, so view-model coroutines make progress.
 */
package com.lanletro.messenger.data.repo

import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.testing.FreshApp
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.testing.waitUntil
import com.lanletro.messenger.ui.MessengerViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** [data] the repository's paging and the server's errors, as the view model reaches them. */
@RunWith(RobolectricTestRunner::class)
class MessengerRepositoryTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val fresh = FreshApp()
    @Test
    fun olderPagesLoadUntilTheStartOfHistory() {
        val me = server.signUp("Нина")
        val peer = server.signUp("Олег")
        val chatId = peer.directChatWith(me.id)
        // 60 messages is more than one page of 50, so exactly one older page of 10 is left.
        repeat(60) { peer.sendText(chatId, "№${it + 1}") }
        signInApp(me)
        val vm = MessengerViewModel(RuntimeEnvironment.getApplication())
        vm.openChat(chatId)
        waitUntil { vm.currentMessages.value.size == 50 }
        // The first page holds the newest 50, №11 to №60.
        assertEquals("№11", vm.currentMessages.value.first().text)
        vm.loadOlder()
        waitUntil { vm.currentMessages.value.size == 60 && !vm.loadingOlder.value }
        assertEquals((1..60).map { "№$it" }, vm.currentMessages.value.map { it.text })
        // The second page brought only 10 messages, so the start of history is reached and no
        // further page may be offered.
        assertFalse(vm.hasMoreOlder.value)
    }

    @Test
    fun connectingAgainWhileTheSocketStillConnectsKeepsOneConnection() {
        val me = server.signUp("Пётр")
        val peer = server.signUp("Рита")
        val chatId = peer.directChatWith(me.id)
        signInApp(me)
        val socket = AppContainer.socket
        val got = CopyOnWriteArrayList<String?>()
        socket.observeMessages { got.add(it.text) }
        // A second start (the network back, a worker) comes while the first connect is under way.
        socket.connect(me.token)
        // Two connects before the first finishes; a second live connection would deliver each
        // message twice.
        socket.connect(me.token)
        waitUntil { socket.connected.value }
        peer.sendText(chatId, "раз")
        peer.sendText(chatId, "два")
        waitUntil { "два" in got }
        // Gives any duplicate delivery time to arrive before the exact list is checked.
        Thread.sleep(500)
        assertEquals(listOf("раз", "два"), got)
    }

    @Test
    fun wrongOrUsedCodeAndTakenUsernameReachTheCallerAsTheirMessages() {
        val other = server.signUp("Занявший")
        // Built from the other user's phone so the nickname is unique on each run.
        val taken = "nick" + other.phone.takeLast(7)
        other.call("PUT", "profile", JSONObject().put("full_name", other.name).put("username", taken))
        val phone = ServerRule.newPhone()
        val vm = MessengerViewModel(RuntimeEnvironment.getApplication())
        vm.requestOtp(phone)
        val code = server.code(phone)
        fun verify(code: String, expected: String?) {
            vm.verifyOtp(phone, code, "Ольга")
            // When no error is expected, also waits for isAuth, because otpError is already null
            // before the answer arrives.
            waitUntil { vm.otpError.value == expected && (expected != null || vm.isAuth.value) }
        }
        // Always a wrong code of the same 4-digit shape: for example, 9999 becomes 0000.
        verify(((code.toInt() + 1) % 10_000).toString().padStart(4, '0'), "Неверный код. Попробуйте ещё раз")
        verify(code, null)
        // The correct code again, now already used, is refused with its own message.
        verify(code, "Сначала запросите код")
        vm.updateProfile("Ольга", null, null, username = taken)
        waitUntil { vm.error.value == "Этот никнейм уже занят" }
    }
}
