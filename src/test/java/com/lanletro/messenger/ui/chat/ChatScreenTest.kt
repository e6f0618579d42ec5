/*
 * Robolectric tests that drive the real MainActivity against one test server shared by the whole
 * class. Each test signs users up on that server and seeds chats through the peer's API calls. It
 * then signs the app in as one user, taps through Compose semantics nodes and checks two things:
 * what the screen shows, and what the server or the peer's socket received. Every wait polls for
 * up to 15 seconds, because the app loads, sends and decrypts in the background. Server-side
 * checks go through the `messages`, `myChats` and `pins` helpers rather than through the UI.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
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
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** [chat]: the chat screen: history, sending (end-to-end in direct chats), the message actions, the menu. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    /**
     * The empty rule launches no activity itself: each test starts MainActivity with
     * ActivityScenario, and the rule then finds that activity's Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * `fetchSemanticsNodes` returns an empty list when nothing matches instead of throwing, so
     * this works as a yes/no check inside polling loops; `sub` lets the text sit inside a longer
     * string.
     */
    private fun has(text: String, sub: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty()
    /** A bubble with [text] that quotes [quoting]. */
    private fun has(text: String, quoting: String) =
        compose.onAllNodes(hasText(text) and hasText(quoting)).fetchSemanticsNodes().isNotEmpty()
    /**
     * On timeout `waitUntil` throws, which fails the test; nothing here returns false.
     */
    private fun waitFor(text: String, sub: Boolean = false) = compose.waitUntil(15_000) { has(text, sub) }
    private fun waitGone(text: String) = compose.waitUntil(15_000) { !has(text) }
    // The main looper runs only while the test idles it: a condition off the screen idles it first.
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); check() }
    /** The next [event] the user's socket gets, while the app keeps running. */
    private fun TestUser.next(event: String): JSONObject {
        var got: Any? = null
        // A failed or empty attempt becomes null through runCatching and the poll tries again.
        // Between attempts, `waitUntil` idles the main looper, so the app keeps handling the UI
        // while the test waits on the socket.
        waitUntil { got = runCatching { await(event, 100) }.getOrNull(); got != null }
        // The cast cannot fail: the loop ends only once `got` is non-null, and a timeout throws
        // before this line.
        return got as JSONObject
    }
    /**
     * When several nodes carry the text, the last one in the tree is clicked.
     */
    private fun tap(text: String) { waitFor(text); compose.onAllNodes(hasText(text)).onLast().performClick() }
    /**
     * `onNode` demands exactly one match, so any later action on this node fails if the text shows
     * twice on screen.
     */
    private fun bubble(text: String): SemanticsNodeInteraction { waitFor(text); return compose.onNode(hasText(text)) }
    /**
     * A long press opens the message's action menu, and the named action is then picked from it.
     */
    private fun act(text: String, action: String) { bubble(text).performTouchInput { longClick() }; tap(action) }
    private fun menu(item: String) { compose.onNode(hasContentDescription("Меню чата")).performClick(); tap(item) }
    /**
     * Replacement overwrites whatever is already in the field rather than appending to it, then
     * the send button is pressed.
     */
    private fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasContentDescription("Отправить")).performClick()
    }
    /** Signs [me] in, starts the app and opens the chat named [chatName] from the list. */
    private fun inChat(me: TestUser, chatName: String, body: () -> Unit) {
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            tap(chatName)
            waitFor("Сообщение")
            body()
        }
    }
    /**
     * Turns the JSON array of the chat's history, as that user sees it on the server, into a list
     * of objects.
     */
    private fun messages(user: TestUser, chatId: String) =
        user.call("GET", "chats/$chatId/messages?readOnly=true").getJSONArray("messages")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun myChats(me: TestUser) = me.call("GET", "chats").getJSONArray("chats")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * The number of pinned messages the server holds for the chat.
     */
    private fun pins(me: TestUser, chatId: String) = me.call("GET", "chats/$chatId/pins").getJSONArray("pins").length()

    @Test
    fun openReadsHistoryMarksReadAndLoadsOlderPages() {
        val me = server.signUp("Анна")
        val peer = server.signUp("Борис")
        val chat = peer.directChatWith(me.id)
        for (i in 1..60) peer.sendText(chat, "история $i")
        // Read only for the getter's effect, before the app starts, so the peer's socket is in
        // place before the events that `next` later awaits.
        peer.socket
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The search backfill walks every chat at start, without reading it for the sender.
            waitUntil { Prefs(RuntimeEnvironment.getApplication()).getRaw("search_backfilled") == "1" }
            // Before the chat is opened, the newest message is still unread for the sender, even
            // though the backfill has gone through it.
            assertFalse(messages(peer, chat).last().getBoolean("isRead"))
            tap("Борис")
            waitFor("история 60")
            // Opening the chat marks it read: the peer's socket gets `msg:read` naming this user
            // as the reader.
            assertEquals(me.id, peer.next("msg:read").getString("readerId"))
            // The first page loaded holds only the newest messages, so an early one is not on
            // screen yet.
            assertFalse(has("история 10"))
            // At the top the older page comes in above, the list keeping its place.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            waitFor("история 10")
            // A second scroll to the top is needed: the page that brought in message 10 does not
            // reach back to message 1.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            waitFor("история 1")
        }
    }

    @Test
    fun directChatSendsEncryptedRepliesEditsAndShowsSafetyNumber() {
        val me = server.signUp("Вера")
        val peer = server.signUp("Глеб")
        signInApp(me)
        // This device's key pair is created once the app is signed in; the returned value is what
        // the peer encrypts to and what its `decrypt` calls take.
        val myKey = AppContainer.crypto.ensureKeys()
        // The peer's own pair is published on the server, which is what makes the chat end-to-end
        // here.
        val keys = PeerKeys().publish(peer)
        val chat = peer.directChatWith(me.id)
        // The first message is posted through the API as ciphertext with `is_encrypted`, so the
        // app must decrypt it before «привет» can show.
        val first = peer.call("POST", "chats/$chat/messages", JSONObject().put("type", "text")
            .put("text", keys.encrypt("привет", myKey)).put("is_encrypted", true)).getJSONObject("message")
        peer.socket
        inChat(me, "Глеб") {
            waitFor("привет")
            // The encryption notice shows only because the peer has a published key; the last test
            // checks it is absent when there is none.
            waitFor("защищены сквозным шифрованием", sub = true)
            type("тайна")
            waitFor("тайна")
            val sent = peer.next("msg:new").getJSONObject("message")
            assertTrue(sent.getBoolean("is_encrypted"))
            // What the peer's socket got is sealed, and it opens to the typed text with the peer's
            // keys.
            assertEquals("тайна", keys.decrypt(sent.getString("text"), myKey))
            menu("Код безопасности")
            // The dialog must show the same safety number the crypto module derives from the
            // peer's public key; `!!` because that call can return null.
            waitFor(AppContainer.crypto.safetyNumber(keys.publicKey)!!, sub = true)
            tap("Закрыть")

            act("привет", "Ответить")
            waitFor("Ответ: Глеб")
            type("и тебе")
            val reply = peer.next("msg:new").getJSONObject("message")
            // The reply carries the quoted message's id in `reply_to`, and its text is sealed like
            // any other send.
            assertEquals(first.getString("id"), reply.getString("reply_to"))
            assertEquals("и тебе", keys.decrypt(reply.getString("text"), myKey))
            // The quote in my reply is the original's plain text, not its sealed form.
            waitUntil { has("и тебе", quoting = "привет") }

            act("тайна", "Изменить")
            waitFor("Редактирование")
            type("не тайна")
            // An edit arrives as `msg:edited` with the message id and new sealed text, not as a
            // new message.
            val edited = peer.next("msg:edited")
            assertEquals(sent.getString("id"), edited.getString("messageId"))
            assertEquals("не тайна", keys.decrypt(edited.getString("text"), myKey))
            waitFor("не тайна")
            // The bubble gains an "edited" label; matched as a substring because more text follows
            // it.
            waitFor("изменено ", sub = true)

            // The peer's encrypted reply quotes my message in plain text too.
            peer.call("POST", "chats/$chat/messages", JSONObject().put("type", "text").put("reply_to", sent.getString("id"))
                .put("text", keys.encrypt("принято", myKey)).put("is_encrypted", true))
            waitFor("принято")
            waitUntil { has("принято", quoting = "не тайна") }
            // No text on screen contains the «enc:v1:» string, neither in bubbles nor in quotes.
            assertFalse(has("enc:v1:", sub = true))
        }
    }

    @Test
    fun reactDeleteForMeAndForEveryone() {
        val me = server.signUp("Дина")
        val peer = server.signUp("Егор")
        val chat = peer.directChatWith(me.id)
        val theirs = peer.sendText(chat, "удали меня").getString("id")
        val mine = me.sendText(chat, "моё").getString("id")
        peer.socket
        inChat(me, "Егор") {
            // A double tap on a bubble adds the 👍 reaction, shown with a count of 1.
            bubble("удали меня").performTouchInput { doubleClick() }
            waitFor("👍 1")
            val reaction = peer.next("msg:reaction")
            assertEquals(theirs, reaction.getString("messageId"))
            // The server's reaction map goes from emoji to a list of user ids; this user is the
            // first under 👍.
            assertEquals(me.id, reaction.getJSONObject("reactions").getJSONArray("👍").getString(0))

            act("удали меня", "Удалить")
            waitFor("Удалить сообщение?")
            // For someone else's message, the delete dialog offers no "delete for everyone".
            assertFalse(has("Удалить у всех"))
            tap("Удалить")
            waitGone("удали меня")
            // "Delete" here removes the message from this user's history only: it is gone from my
            // server copy but stays in the peer's.
            waitUntil { messages(me, chat).none { it.getString("id") == theirs } }
            assertTrue(messages(peer, chat).any { it.getString("id") == theirs })

            act("моё", "Удалить")
            // For my own message the dialog also offers deleting for everyone; that leaves a
            // «Сообщение удалено» placeholder and sends the peer `msg:deleted`.
            tap("Удалить у всех")
            waitFor("Сообщение удалено")
            assertEquals(mine, peer.next("msg:deleted").getString("messageId"))
        }
    }

    @Test
    fun pinUnpinUnpinAllAndJumpToPinned() {
        val me = server.signUp("Жанна")
        val peer = server.signUp("Зиновий")
        val chat = peer.directChatWith(me.id)
        val old = peer.sendText(chat, "давний пин").getString("id")
        // Thirty later lines push the old pinned message out of the first screen, so it is absent
        // until the pin bar jumps to it.
        for (i in 1..30) peer.sendText(chat, "строка $i")
        peer.call("POST", "chats/$chat/pin", JSONObject().put("messageId", old))
        inChat(me, "Зиновий") {
            act("строка 30", "Закрепить")
            waitUntil { pins(me, chat) == 2 }
            // The pinned bar (the newest pin and the count) opens the list; a pin jumps to its message.
            waitFor("2")
            assertFalse(has("давний пин"))
            // The bar is the clickable node showing the pin count, here 2.
            compose.onNode(hasText("2") and hasClickAction()).performClick()
            waitFor("Закреплённые сообщения (2)")
            tap("давний пин")
            waitGone("Закреплённые сообщения (2)")
            // The bubble, told apart from the pin list's entry by its long-click action, must be
            // on screen, which proves the list scrolled to it.
            waitUntil { compose.onNode(hasText("давний пин") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).isDisplayedSafe() }
            act("давний пин", "Открепить")
            waitUntil { pins(me, chat) == 1 }
            // The pinned list opened from the chat menu has an "unpin all" button; after it, the
            // server holds no pins and the list's header is gone.
            menu("Закреплённые сообщения")
            compose.onNode(hasContentDescription("Открепить все")).performClick()
            waitUntil { pins(me, chat) == 0 }
            waitGone("Закреплённые сообщения (1)")
        }
    }

    @Test
    fun forwardToAnotherChatAndSaveToSavedMessages() {
        val me = server.signUp("Ирина")
        val peer = server.signUp("Кирилл")
        val other = server.signUp("Лев")
        val chat = peer.directChatWith(me.id)
        val target = other.directChatWith(me.id)
        other.sendText(target, "здравствуй")
        peer.sendText(chat, "перешли меня")
        inChat(me, "Кирилл") {
            act("перешли меня", "Переслать")
            waitFor("Переслать в…")
            tap("Лев")
            waitUntil { messages(other, target).any { it.optString("text") == "перешли меня" } }
            // The forwarded copy keeps the original sender's name in `forwarded_from_name`.
            assertEquals("Кирилл", messages(other, target).last().getString("forwarded_from_name"))
            act("перешли меня", "В избранное")
            // The user's Saved messages chat id comes from the server's `saved` endpoint.
            val saved = me.call("GET", "saved").getString("chat_id")
            waitUntil { messages(me, saved).any { it.optString("text") == "перешли меня" } }
        }
    }

    @Test
    fun typingBothWaysMuteAndClearHistory() {
        val me = server.signUp("Мария")
        val peer = server.signUp("Никита")
        val chat = peer.directChatWith(me.id)
        peer.sendText(chat, "старое")
        peer.socket
        inChat(me, "Никита") {
            waitFor("старое")
            // Typing events are sent straight from the peer's socket; "true" shows the indicator
            // and "false" hides it again.
            peer.socket.emit("msg:typing", JSONObject().put("chatId", chat).put("isTyping", true))
            waitFor("печатает…")
            peer.socket.emit("msg:typing", JSONObject().put("chatId", chat).put("isTyping", false))
            waitGone("печатает…")
            compose.onNode(hasSetTextAction()).performTextInput("пишу")
            // Typing into the field makes the app emit `msg:typing` with `isTyping` true to the
            // peer.
            assertTrue(peer.next("msg:typing").getBoolean("isTyping"))
            // The peer has published no key: plain text, no notice, no safety number.
            compose.onNode(hasContentDescription("Отправить")).performClick()
            val plain = peer.next("msg:new").getJSONObject("message")
            // The text and encryption flag are compared as a pair, so one assertion covers both.
            assertEquals("пишу" to false, plain.getString("text") to plain.getBoolean("is_encrypted"))
            assertFalse(has("защищены сквозным шифрованием", sub = true))
            compose.onNode(hasContentDescription("Меню чата")).performClick()
            waitFor("Очистить историю")
            assertFalse(has("Код безопасности"))
            // Back closes the open chat menu without leaving the chat.
            pressBackUnconditionally()

            menu("Отключить уведомления")
            // Muting is checked through the server's chat list, not through the screen.
            waitUntil { myChats(me).first { it.getString("id") == chat }.getBoolean("is_muted") }
            menu("Очистить историю")
            tap("Очистить")
            waitGone("старое")
            peer.sendText(chat, "новое")
            waitFor("новое")
            pressBackUnconditionally()
            // After leaving and reopening the chat, only the message sent after the clear is
            // loaded.
            tap("Никита")
            waitFor("новое")
            assertFalse(has("старое"))
            compose.onNode(hasContentDescription("Меню чата")).performClick()
            // Once muted, the chat menu offers to turn notifications back on.
            waitFor("Включить уведомления")
        }
    }

    @Test
    fun messagePickedFromSearchIsScrolledTo() {
        val me = server.signUp("Олеся")
        val peer = server.signUp("Пётр")
        val chat = peer.directChatWith(me.id)
        peer.sendText(chat, "редкое слово")
        // Sixty newer messages keep the searched one, the oldest, out of the first page loaded, so
        // the chat must scroll back to reach it.
        for (i in 1..60) peer.sendText(chat, "шум $i")
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitUntil { Prefs(RuntimeEnvironment.getApplication()).getRaw("search_backfilled") == "1" }
            compose.onNode(hasSetTextAction()).performTextInput("редкое")
            tap("редкое слово")
            waitUntil { compose.onNode(hasText("редкое слово") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).isDisplayedSafe() }
        }
    }
}

/**
 * `assertIsDisplayed` throws when the node is missing, ambiguous or off screen; this turns that
 * into a boolean the polling loops can use.
 */
private fun SemanticsNodeInteraction.isDisplayedSafe() = runCatching { assertIsDisplayed() }.isSuccess
