/*
 * Robolectric UI tests launch MainActivity against a shared test server and check where the app
 * starts. With nobody signed in, it opens on the sign-in screen; after signInApp, it opens on the
 * chat list and its tab bar; given an OPEN_CHAT intent with a chat id, it opens that chat.
 * ServerRule is one class-wide instance for all tests, while FreshApp and the empty Compose rule
 * apply per test. Tests that need users sign up new ones, so nothing depends on another test's
 * data.
 */
package com.lanletro.messenger.ui

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.testing.FreshApp
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** [start]: the app starts on the sign-in screen or the chat list, the tabs, a tapped notification. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val fresh = FreshApp()
    /**
     * An empty rule, since ActivityScenario rather than the rule launches the activity, and the
     * rule then finds its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls up to 15 s until any node has exactly this text, because screens fill in from the
     * server asynchronously; the timeout exception is the failure.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signedOutStartShowsSignIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Вход в Lanletro")
        }
    }

    @Test
    fun signedInStartShowsChatsAndTabsSwitch() {
        // The peer's message creates the direct chat, which gives the chat list a row with the
        // peer's name to wait for.
        val me = server.signUp("Анна")
        val peer = server.signUp("Борис")
        peer.sendText(peer.directChatWith(me.id), "привет")
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Борис")
            // Matching text plus click action picks the tab itself among any nodes showing the
            // same word; each click must succeed in turn.
            compose.onNode(hasText("Звонки") and hasClickAction()).performClick()
            compose.onNode(hasText("Контакты") and hasClickAction()).performClick()
            compose.onNode(hasText("Профиль") and hasClickAction()).performClick()
            // The Profile tab shows the signed-in user's own name, which proves the tab switch
            // took effect.
            waitFor("Анна")
            compose.onNode(hasText("Чаты") and hasClickAction()).performClick()
            waitFor("Борис")
            // The activity is captured before Back so its isFinishing can be checked afterwards;
            // Back on the Chats tab must close it rather than switch screens.
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            pressBackUnconditionally()
            compose.waitUntil(5_000) { activity.isFinishing }
        }
    }

    @Test
    fun tappedNotificationOpensItsChat() {
        val me = server.signUp("Вера")
        val peer = server.signUp("Глеб")
        val chatId = peer.directChatWith(me.id)
        peer.sendText(chatId, "открой меня")
        signInApp(me)
        // The same action and chat-id extra a tapped notification delivers; launching with it must
        // land in that chat, skipping the list.
        val tap = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction("com.lanletro.messenger.OPEN_CHAT").putExtra(NotificationHelper.EXTRA_CHAT_ID, chatId)
        ActivityScenario.launch<MainActivity>(tap).use {
            waitFor("открой меня")
            // The message input's label shows the chat screen itself is open, not just a list row
            // quoting the text.
            compose.onNodeWithText("Сообщение").assertExists()
        }
    }
}
