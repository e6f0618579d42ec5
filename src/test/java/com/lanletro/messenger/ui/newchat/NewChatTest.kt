/*
 * Drives the new-chat screen to start a direct chat, a group and a channel, then asks the server
 * what was really created. Each test has newChat sign in, launch MainActivity, tap the new-chat
 * button and wait for the screen before running its body. openedChat waits until the app has both
 * shown a chat and set an active chat id, then fetches that chat as the signed-in user. members
 * reduces the reply to a set of full names, so checks ignore member order.
 */
package com.lanletro.messenger.ui.newchat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.TestUser
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** [people]: a new direct chat found by name or number, a new group with chosen members, a channel. */
@RunWith(RobolectricTestRunner::class)
class NewChatTest {
    /**
     * One server for the class; users are signed up per test, and the member names in each test
     * are kept distinct from those in the other tests.
     */
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Checks for a node with exactly this text once, without waiting.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { has(text) }

    /** Starts the app signed in as [me], taps "+" and hands over the activity on the new-chat screen. */
    private fun newChat(me: TestUser, body: (MainActivity) -> Unit) {
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var activity: MainActivity
            s.onActivity { activity = it }
            // The new-chat button is found by content description and may appear only after
            // sign-in completes, so it is waited for before the click.
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Новый чат")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription("Новый чат")).performClick()
            waitFor("Новая группа")
            body(activity)
        }
    }

    /** The chat the app has open, once it has one, as the server describes it to [me]. */
    private fun openedChat(me: TestUser, activity: MainActivity): JSONObject {
        // The composer text alone could match before the active id is set, and the id is what the
        // chat request needs.
        compose.waitUntil(15_000) { has("Сообщение") && activity.vm.activeChatId.value != null }
        return me.call("GET", "chats/${activity.vm.activeChatId.value}")
    }

    /**
     * Full names, not ids, so expected sets can be written with the names given at sign-up.
     */
    private fun members(chat: JSONObject) =
        chat.getJSONArray("members").let { m -> (0 until m.length()).map { m.getJSONObject(it).getString("full_name") }.toSet() }

    @Test
    fun findUserByNameOrNumberAndStartDirectChat() {
        val me = server.signUp("Кира")
        val klara = server.signUp("Клара Новикова")
        newChat(me) { activity ->
            val search = compose.onNode(hasSetTextAction())
            // One character is below the search minimum, so the screen shows the hint instead of
            // results.
            search.performTextInput("К")
            waitFor("Введите минимум 2 символа имени или @username")
            // This text is appended, so the query becomes "Клара Нов", a two-word part of her full
            // name.
            search.performTextInput("лара Нов")
            waitFor("Клара Новикова")
            search.performTextClearance()
            search.performTextInput("нетакогоимени")
            waitFor("Никого не найдено")
            search.performTextClearance()
            // The same field also finds a user by phone number.
            search.performTextInput(klara.phone)
            waitFor("Клара Новикова")
            compose.onNode(hasText("Клара Новикова")).performClick()
            val chat = openedChat(me, activity)
            // Tapping a found user opens a direct chat whose members are just the two users.
            assertEquals("direct", chat.getJSONObject("chat").getString("type"))
            assertEquals(setOf("Кира", "Клара Новикова"), members(chat))
        }
    }

    @Test
    fun createGroupWithTitleAndChosenMembers() {
        val me = server.signUp("Лариса")
        // The shared family name lets one search list all three, but each search below uses the
        // first name so one row matches.
        listOf("Лев Групповой", "Мила Групповая", "Нина Групповая").forEach { server.signUp(it) }
        newChat(me) { activity ->
            compose.onNode(hasText("Новая группа")).performClick()
            waitFor("Название группы")
            compose.onNode(hasSetTextAction() and hasText("Название группы")).performTextInput("Клуб")
            // Index 0 is the title field; the second text field is the member search.
            val search = compose.onAllNodes(hasSetTextAction())[1]
            // A member ticked in an earlier search stays chosen; a second tick takes one back.
            for (name in listOf("Лев Групповой", "Мила Групповая", "Нина Групповая")) {
                search.performTextClearance()
                search.performTextInput(name.substringBefore(" "))
                waitFor(name)
                compose.onNode(hasText(name)).performClick()
            }
            // Нина was ticked last in the loop; this second tap unticks her, so the counter shows
            // 2 and she must not end up in the group.
            compose.onNode(hasText("Нина Групповая")).performClick()
            waitFor("Выбрано: 2")
            compose.onNode(hasText("Создать")).performClick()
            val chat = openedChat(me, activity)
            assertEquals("group", chat.getJSONObject("chat").getString("type"))
            assertEquals("Клуб", chat.getJSONObject("chat").getString("title"))
            // The creator is a member as well as the two chosen users.
            assertEquals(setOf("Лариса", "Лев Групповой", "Мила Групповая"), members(chat))
        }
    }

    @Test
    fun createChannel() {
        val me = server.signUp("Марк")
        server.signUp("Олеся Канальная")
        newChat(me) { activity ->
            compose.onNode(hasText("Новое сообщество")).performClick()
            waitFor("Название канала")
            compose.onNode(hasSetTextAction() and hasText("Название канала")).performTextInput("Новости")
            // The second text field searches for members, as on the group screen; part of the
            // family name is enough to find her.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("Канальн")
            waitFor("Олеся Канальная")
            compose.onNode(hasText("Олеся Канальная")).performClick()
            compose.onNode(hasText("Создать")).performClick()
            val chat = openedChat(me, activity)
            assertEquals("channel", chat.getJSONObject("chat").getString("type"))
            assertEquals("Новости", chat.getJSONObject("chat").getString("title"))
            assertEquals(setOf("Марк", "Олеся Канальная"), members(chat))
        }
    }
}
