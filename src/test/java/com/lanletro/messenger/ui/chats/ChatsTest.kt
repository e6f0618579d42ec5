/*
 * Robolectric tests of the chat list screen, run against a shared test server. They cover the
 * tabs, decrypted previews, unread badges and times, search across chats, people and messages, the
 * row's long-press menu, Saved messages and the new-chat button. `launch` signs the user in,
 * starts MainActivity and passes the activity in, so tests can read `vm.activeChatId` to tell
 * which chat opened. Server state is checked with `myChats` and `myChat`, apart from what is on
 * screen.
 */
package com.lanletro.messenger.ui.chats

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.testing.PeerKeys
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.TestUser
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.util.Prefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** [chats]: the chat list, its tabs and previews, search, the row menu, Saved messages and "+". */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { has(text) }
    private fun waitGone(text: String) = compose.waitUntil(15_000) { !has(text) }
    /**
     * `onActivity` runs at once on the main thread, so `activity` is set before `body` uses it.
     */
    private fun launch(me: TestUser, body: (MainActivity) -> Unit) {
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var activity: MainActivity
            s.onActivity { activity = it }
            body(activity)
        }
    }
    /**
     * The chat counts as open only when the input's «Сообщение» text shows and the view model's
     * active chat is the expected id.
     */
    private fun openChatId(activity: MainActivity, chatId: String) =
        compose.waitUntil(15_000) { has("Сообщение") && activity.vm.activeChatId.value == chatId }
    private fun myChats(me: TestUser): JSONArray = me.call("GET", "chats").getJSONArray("chats")
    /**
     * Returns null when the chat is no longer in the user's list, which is how deletion is
     * detected.
     */
    private fun myChat(me: TestUser, id: String) =
        (0 until myChats(me).length()).map { myChats(me).getJSONObject(it) }.firstOrNull { it.getString("id") == id }

    @Test
    fun listShowsTabsDecryptedPreviewsBadgesAndTimes() {
        val me = server.signUp("Анна")
        val boris = server.signUp("Борис")
        val gleb = server.signUp("Глеб")
        signInApp(me)
        // The device's key pair, as the app makes it; the peer's pair is his own device's.
        val myKey = AppContainer.crypto.ensureKeys()
        val borisKeys = PeerKeys().publish(boris)
        val direct = boris.directChatWith(me.id)
        lateinit var last: JSONObject
        // Two messages sealed to this device's key; `last` keeps the second for its creation time.
        for (text in listOf("первое", "тайный привет")) {
            last = boris.call("POST", "chats/$direct/messages", JSONObject().put("type", "text")
                .put("text", borisKeys.encrypt(text, myKey)).put("is_encrypted", true)).getJSONObject("message")
        }
        val group = gleb.call("POST", "chats", JSONObject().put("type", "group").put("title", "Кружок")
            .put("user_ids", JSONArray().put(me.id))).getString("chat_id")
        gleb.sendText(group, "в группе")
        // The time the row should show: the last message's `created_at` in the Europe/Moscow zone
        // as HH:mm.
        val time = Instant.parse(last.getString("created_at")).atZone(ZoneId.of("Europe/Moscow"))
            .format(DateTimeFormatter.ofPattern("HH:mm"))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("в группе")
            // Decrypted as the list first shows, with the key the chat names for its peer.
            assertTrue(has("тайный привет"))
            // "2" is the unread badge for the two incoming messages, beside the last message's
            // time.
            assertTrue(has("2") && has(time))
            compose.onNode(hasText("Группы")).performClick()
            // The «Группы» tab hides direct chats, and «Личные» hides groups.
            waitGone("Борис")
            compose.onNode(hasText("Кружок")).assertExists()
            compose.onNode(hasText("Личные")).performClick()
            waitGone("Кружок")
            compose.onNode(hasText("Борис")).assertExists()
        }
    }

    @Test
    fun searchFiltersChatsShowsPeopleAndMessagesAndEachOpens() {
        val me = server.signUp("Вера")
        val zhora = server.signUp("Жора")
        val liza = server.signUp("Лиза")
        val ivan = server.signUp("Иван Фонтанов")
        val chat = zhora.directChatWith(me.id)
        val hit = zhora.sendText(chat, "встреча у фонтана").getString("id")
        val lizaChat = liza.directChatWith(me.id)
        liza.sendText(lizaChat, "пока")
        launch(me) { activity ->
            fun search() {
                waitFor("Лиза")
                // "фонтан" matches a message, and also a person's name that starts with a capital,
                // so matching ignores case; a chat with neither match drops out.
                compose.onNode(hasSetTextAction()).performTextInput("фонтан")
                waitFor("Иван Фонтанов")
            }
            search()
            // The people section's header, not the bottom tab of the same name.
            compose.onNode(hasText("Контакты") and !hasClickAction()).assertExists()
            // Жора's chat row (it has the row menu), besides his message hit further down.
            compose.onNode(hasText("Жора") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).assertExists()
            assertFalse(has("Лиза"))
            // The message hit comes last, below the matching chat's row with the same preview.
            compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey("m_$hit") }.isSuccess }
            waitFor("Сообщения")
            compose.onAllNodes(hasText("встреча у фонтана")).onLast().performClick()
            openChatId(activity, chat)
            pressBackUnconditionally()
            search()
            compose.onNode(hasText("Иван Фонтанов")).performClick()
            // Opening a person from search opens a chat other than the one with the message hit.
            compose.waitUntil(15_000) { has("Сообщение") && activity.vm.activeChatId.value.let { it != null && it != chat } }
            val opened = myChat(me, activity.vm.activeChatId.value!!)!!
            // The chat that opened has the searched person as its first peer.
            assertEquals(ivan.id, opened.getJSONArray("peers").getJSONObject(0).getString("id"))

            // A message that arrives for a chat that isn't open, once the start's backfill is done, is found at once.
            compose.waitUntil(15_000) { compose.waitForIdle(); Prefs(activity).getRaw("search_backfilled") == "1" }
            pressBackUnconditionally()
            val late = liza.sendText(lizaChat, "купил билеты на поезд").getString("id")
            // Replacing the query, not appending, searches for the new word alone.
            compose.onNode(hasSetTextAction()).performTextReplacement("билеты")
            compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey("m_$late") }.isSuccess }
            compose.onAllNodes(hasText("купил билеты на поезд")).onLast().performClick()
            openChatId(activity, lizaChat)
        }
    }

    @Test
    fun rowMenuPinsMutesAndDeletes() {
        val me = server.signUp("Дина")
        val peer = server.signUp("Егор")
        val chat = peer.directChatWith(me.id)
        peer.sendText(chat, "здравствуй")
        launch(me) {
            fun menu(item: String) {
                waitFor("Егор")
                compose.onNode(hasText("Егор")).performTouchInput { longClick() }
                waitFor(item)
                compose.onNode(hasText(item)).performClick()
            }
            menu("Закрепить")
            // Each menu action is checked twice: by its icon in the row and by the matching server
            // flag.
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Закреплён")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(15_000) { myChat(me, chat)!!.getBoolean("is_pinned") }
            menu("Без звука")
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Без звука")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(15_000) { myChat(me, chat)!!.getBoolean("is_muted") }
            menu("Удалить чат")
            waitGone("Егор")
            // After "delete chat", the chat is gone from both the list and the server.
            compose.waitUntil(15_000) { myChat(me, chat) == null }
        }
    }

    @Test
    fun savedMessagesOpens() {
        val me = server.signUp("Жанна")
        val saved = me.call("GET", "saved").getString("chat_id")
        me.sendText(saved, "заметка себе")
        launch(me) { activity ->
            waitFor("заметка себе")
            // Saved messages opens as a chat of its own, whose id comes from the `saved` endpoint.
            compose.onNode(hasText("Избранное")).performClick()
            openChatId(activity, saved)
        }
    }

    @Test
    fun plusStartsNewChat() {
        launch(server.signUp("Зоя")) {
            // The "+" button, found by its content description, opens a screen offering a new
            // group and finding friends from contacts.
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Новый чат")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription("Новый чат")).performClick()
            waitFor("Новая группа")
            waitFor("Найти друзей из контактов")
        }
    }
}
