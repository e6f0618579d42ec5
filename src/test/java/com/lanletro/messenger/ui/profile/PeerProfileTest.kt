/*
 * Opens a peer's profile and a group's info from the chat screen and checks what they show and
 * where they lead. launch starts MainActivity and passes the live activity to the test body. tap
 * waits for a text, scrolls to it where it sits in a scrollable container and clicks it. The
 * safety-code test has the device make its own keys and publishes a key for the peer, so both
 * sides exist before the profile is read. The group test's member, Полина, publishes none, so her
 * profile shows encryption as unavailable.
 */
package com.lanletro.messenger.ui.profile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.testing.PeerKeys
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.TestUser
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

/** [people]: a peer's profile with its safety code, and a group's info with its members. */
@RunWith(RobolectricTestRunner::class)
class PeerProfileTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { has(text) }
    private fun tap(text: String) {
        waitFor(text)
        // performScrollTo throws when the node has no scrollable ancestor, so its failure is
        // ignored and the click still goes ahead.
        compose.onNode(hasText(text)).apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun launch(me: TestUser, body: (MainActivity) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var activity: MainActivity
            s.onActivity { activity = it }
            body(activity)
        }

    @Test
    fun peerProfileShowsSafetyCodeAndMessagesThem() {
        val me = server.signUp("Ольга")
        val oleg = server.signUp("Олег")
        signInApp(me)
        // The signed-in app's key is created before launch, so both keys exist when the profile
        // computes the code.
        val myKey = AppContainer.crypto.ensureKeys()
        val olegKey = PeerKeys().publish(oleg).publicKey
        // The code both devices show: SHA-256 over the two keys in sorted order, 60 decimal digits.
        val code = MessageDigest.getInstance("SHA-256").digest(listOf(myKey, olegKey).sorted().joinToString("").toByteArray())
            .joinToString("") { "%03d".format(it.toInt() and 0xFF) }.take(60).chunked(5).joinToString(" ")
        // The peer makes the direct chat and writes in it, so the chat list has a row named Олег
        // to tap.
        val chat = oleg.directChatWith(me.id)
        oleg.sendText(chat, "загляни в профиль")
        launch(me) { activity ->
            tap("Олег")
            waitFor("Сообщение")
            // The chat's header comes first; the bubble below names the sender too.
            compose.onAllNodes(hasText("Олег"))[0].performClick()
            // This line appears only because both users have keys.
            waitFor("🔒 Сквозное шифрование включено")
            tap("Посмотреть код безопасности")
            waitFor(code)
            tap("Закрыть")
            tap("Написать сообщение")
            // The profile's message button must open the existing direct chat, not a new one, so
            // the active id is compared with it.
            compose.waitUntil(15_000) { has("загляни в профиль") && activity.vm.activeChatId.value == chat }
        }
    }

    @Test
    fun groupInfoShowsMembersAndAMembersProfile() {
        val me = server.signUp("Раиса")
        val gleb = server.signUp("Глеб Старший")
        val polina = server.signUp("Полина")
        // The group is created through the API by Глеб, with Раиса and Полина as the other
        // members.
        val group = gleb.call("POST", "chats", JSONObject().put("type", "group").put("title", "Хор")
            .put("user_ids", JSONArray().put(me.id).put(polina.id))).getString("chat_id")
        gleb.sendText(group, "репетиция в пять")
        signInApp(me)
        launch(me) { activity ->
            tap("Хор")
            waitFor("Сообщение")
            // Index 0 is the chat header, as in the test above, which opens the group's info.
            compose.onAllNodes(hasText("Хор"))[0].performClick()
            waitFor("Участники")
            waitFor("Раиса (вы)")
            waitFor("Глеб Старший")
            // The scroll is retried until it succeeds, because the member list may not hold
            // Полина's row when first asked.
            compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Полина")) }.isSuccess }
            tap("Полина")
            waitFor("Написать сообщение")
            // Полина published no key, so her profile shows encryption as unavailable.
            waitFor("Сквозное шифрование недоступно: у собеседника нет ключа")
            // Back returns to the group's info, where the list has to be scrolled to her again.
            pressBackUnconditionally()
            compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Полина")) }.isSuccess }
            tap("Полина")
            tap("Написать сообщение")
            // The new chat must differ from the group, since the active id stays on the group
            // until the direct chat opens.
            compose.waitUntil(15_000) { has("Сообщение") && activity.vm.activeChatId.value.let { it != null && it != group } }
            val members = me.call("GET", "chats/${activity.vm.activeChatId.value}").getJSONArray("members")
            // The opened chat holds exactly the two users, so it is a new direct chat and not the
            // group.
            assertEquals(setOf(me.id, polina.id), (0 until members.length()).map { members.getJSONObject(it).getString("id") }.toSet())
        }
    }
}
