/*
 * Runs MainActivity under a compose rule against the test server while a second user acts through
 * REST and its own Socket.IO connection. Each change must reach the open chat or the chat list
 * live and exactly once, both on screen, as semantics nodes with that text, and in the view
 * model's state. openChatWith signs in, launches the activity and opens the peer's chat by
 * clicking its list entry. It waits for messages and a connected socket before running the test
 * body. The last test checks that a second sign-in in the same view model leaves one subscriber on
 * each shared flow of the socket.
 */
package com.lanletro.messenger.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.TestUser
import com.lanletro.messenger.testing.signInApp
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * [viewmodel] realtime: what another user does (on the server stand-in, with its own socket) shows up
 * live in the open chat or the chat list, exactly once.
 */
@RunWith(RobolectricTestRunner::class)
class MessengerViewModelRealtimeTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Counts matching nodes, for the "exactly once" checks that a wait alone cannot make.
     */
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size
    private fun waitFor(text: String) = compose.waitUntil(15_000) { count(hasText(text)) > 0 }
    /** Waits for a view model state; idling runs what the socket and HTTP threads posted to the main thread. */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); check() }

    /** Me signed in with a direct chat from [peer], the app started, and that chat opened from the list. */
    private fun openChatWith(peer: TestUser, me: TestUser, chatId: String, block: (MessengerViewModel) -> Unit) {
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MessengerViewModel
            // The view model the activity's UI uses, so state and screen are checked on the same
            // instance.
            scenario.onActivity { vm = it.vm }
            waitFor(peer.name)
            // Only clickable nodes, and the first of them, since the name may also appear as plain
            // text.
            compose.onAllNodes(hasText(peer.name) and hasClickAction()).onFirst().performClick()
            waitUntil { vm.activeChatId.value == chatId && vm.currentMessages.value.isNotEmpty() }
            // Without a connected socket, events the peer sends in the body would not reach the
            // app live.
            waitUntil { vm.repo.isSocketConnected() }
            block(vm)
        }
    }

    @Test
    fun peersMessageEditReactionAndDeleteShowInOpenChatOnce() {
        val me = server.signUp("Анна")
        val peer = server.signUp("Борис")
        val chatId = peer.directChatWith(me.id)
        peer.sendText(chatId, "первое")
        openChatWith(peer, me, chatId) { vm ->
            val id = peer.sendText(chatId, "второе").getString("id")
            waitFor("второе")
            // One node and one list entry: the socket event and any reload must not both add the
            // message.
            assertEquals(1, count(hasText("второе")))
            assertEquals(1, vm.currentMessages.value.count { it.id == id })

            peer.call("PATCH", "messages/$id", JSONObject().put("chatId", chatId).put("text", "исправлено"))
            waitFor("исправлено")
            assertEquals(0, count(hasText("второе")))
            // The edited mark is matched as a substring of the bubble's meta text.
            assertEquals(1, count(hasText("изменено", substring = true)))

            peer.call("POST", "messages/$id/react", JSONObject().put("chatId", chatId).put("emoji", "👍"))
            // The reaction shows as the emoji followed by its count.
            waitFor("👍 1")

            peer.call("DELETE", "messages/$id", JSONObject().put("chatId", chatId).put("forEveryone", true))
            waitFor("Сообщение удалено")
            assertEquals(0, count(hasText("исправлено")) + count(hasText("👍 1")))
            // Deleted for everyone, the message stays in the list with a null text, shown as the
            // deleted placeholder.
            assertEquals(listOf("первое", null), vm.currentMessages.value.map { it.text })
        }
    }

    @Test
    fun peersTypingReadMarkAndPinsShowInOpenChat() {
        val me = server.signUp("Вера")
        val peer = server.signUp("Глеб")
        val chatId = peer.directChatWith(me.id)
        // Sent with my own token, so it is my message, the one the peer's read mark and pin apply
        // to.
        val mine = server.call("POST", "chats/$chatId/messages", me.token, JSONObject().put("type", "text")
            .put("text", "моё").put("is_encrypted", false)).getJSONObject("message").getString("id")
        openChatWith(peer, me, chatId) { vm ->
            peer.socket.emit("msg:typing", JSONObject().put("chatId", chatId).put("isTyping", true))
            waitFor("печатает…")
            assertEquals(peer.id, vm.typingUserId.value)
            peer.socket.emit("msg:typing", JSONObject().put("chatId", chatId).put("isTyping", false))
            waitUntil { count(hasText("печатает…")) == 0 }

            // single(): my message is the only one in this chat.
            assertFalse(vm.currentMessages.value.single().isMessageRead)
            peer.socket.emit("msg:read", JSONObject().put("chatId", chatId))
            waitUntil { vm.currentMessages.value.single().isMessageRead }

            peer.call("POST", "chats/$chatId/pin", JSONObject().put("messageId", mine))
            waitUntil { vm.pins.value.map { it.id } == listOf(mine) && count(hasText("моё")) == 2 } // bubble and pin bar
            peer.call("DELETE", "chats/$chatId/pin/$mine")
            waitUntil { vm.pins.value.isEmpty() && count(hasText("моё")) == 1 }
        }
    }

    @Test
    fun peersPresenceAndProfileChangeShowInChatList() {
        val me = server.signUp("Дина")
        val peer = server.signUp("Егор")
        val chatId = peer.directChatWith(me.id)
        peer.sendText(chatId, "привет")
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MessengerViewModel
            scenario.onActivity { vm = it.vm }
            fun peerOnline() = vm.chats.value.single { it.id == chatId }.peers.single().isOnline
            waitFor("Егор")
            // The peer's socket is lazy and not yet connected, so the peer starts offline.
            waitUntil { vm.repo.isSocketConnected() && !peerOnline() }
            // Reading the lazy property connects the peer's socket and waits for it.
            peer.socket
            waitUntil { peerOnline() }
            peer.socket.disconnect()
            waitUntil { !peerOnline() }

            peer.call("PUT", "profile", JSONObject().put("full_name", "Егор Новый"))
            waitFor("Егор Новый")
            assertEquals(1, count(hasText("Егор Новый")))
            // hasText matches whole text by default, so this proves no node still shows only the
            // old name.
            assertEquals(0, count(hasText("Егор")))
        }
    }

    @Test
    fun textSentOverRestWhileSocketIsDownReplacesItsOptimisticCopy() {
        val me = server.signUp("Жанна")
        val peer = server.signUp("Зиновий")
        val chatId = peer.directChatWith(me.id)
        peer.sendText(chatId, "привет")
        openChatWith(peer, me, chatId) { vm ->
            vm.repo.socket.disconnect()
            vm.sendText(chatId, "без сокета")
            waitUntil { vm.currentMessages.value.none { it.status == "sending" } }
            val sent = vm.currentMessages.value.filter { it.text == "без сокета" }
            assertEquals(1, sent.size)
            // The "tmp-" id is the optimistic copy's; the server's copy must replace it, not sit
            // beside it.
            assertFalse(sent.single().id.startsWith("tmp-"))
        }
    }

    @Test
    fun signingInAgainInTheSameViewModelKeepsOneCollectorPerStream() {
        val me = server.signUp("Ирина")
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MessengerViewModel
            scenario.onActivity { vm = it.vm }
            // A second OTP sign-in on a view model that is already signed in and collecting.
            vm.requestOtp(me.phone)
            waitUntil { !vm.busy.value && vm.otpStep.value == OtpStep.CODE }
            // No name passed, since the user already exists.
            vm.verifyOtp(me.phone, server.code(me.phone))
            waitUntil { !vm.busy.value }
            assertEquals(null, vm.otpError.value)
            val s = vm.repo.socket
            val streams = listOf(s.messages, s.typing, s.reads, s.presence, s.reactions, s.deleted,
                s.deletedForAll, s.edited, s.pinsUpdated, s.userUpdated)
            // A sign-in that starts collecting again without stopping the old collectors would
            // show 2 here instead of 1.
            assertEquals(List(streams.size) { 1 }, streams.map { (it as MutableSharedFlow<*>).subscriptionCount.value })
        }
    }
}
