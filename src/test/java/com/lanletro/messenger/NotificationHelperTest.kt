/*
 * Drives the app's notification handling over a real socket to the test server, with a second
 * signed-up user writing into their direct chat. Each test must call startApp first. It signs in,
 * grants the notification permission, publishes the app's key and waits for the socket. It returns
 * the key that the peer then encrypts with. Notifications are looked up under the chat id's hash
 * code, which the tests take as the notification id.
 */
package com.lanletro.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.lanletro.messenger.testing.PeerKeys
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.TestUser
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.testing.waitUntil
import com.lanletro.messenger.util.Prefs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArraySet

/** [notifications] messages that arrive over the socket: notified, replied to and marked read. */
@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These fields are built per test instance, so each test gets fresh users and its own chat
     * while the server is shared across the class.
     */
    private val me = server.signUp("Дарья")
    private val peer = server.signUp("Егор")
    /**
     * The peer publishes its own keys, so the test side can encrypt for the app and decrypt what
     * the app sends back.
     */
    private val peerKeys = PeerKeys().publish(peer)
    private val chatId = peer.directChatWith(me.id)

    /** The app signed in and running: notifications allowed, its key published, its socket up. */
    private fun startApp(): String {
        signInApp(me)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { AppContainer.repository.registerPublicKey() }
        AppContainer.onLoggedIn()
        waitUntil { AppContainer.socket.connected.value }
        // The key is fetched through the peer's account, so it is the one the server hands to
        // others.
        return peer.call("GET", "users/${me.id}/key").getString("public_key")
    }

    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(chatId.hashCode())

    private fun Notification.lines() =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(this)!!.messages.map { it.text.toString() }

    /**
     * Reads the unread count that the server holds for the chat on this user's side. single fails
     * if the chat is missing or listed twice.
     */
    private fun TestUser.unread() =
        call("GET", "chats").getJSONArray("chats").let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.single { it.getString("id") == chatId }.getInt("unread_count")
        }

    @Test
    fun messageToAClosedChatIsNotifiedDecryptedButNotInTheOpenChatOrWhenOff() {
        val myKey = startApp()
        // Each message is awaited past the app's own socket listener before the next step.
        val handed = CopyOnWriteArraySet<String>()
        AppContainer.socket.observeMessages { handed.add(it.id) }
        fun send(text: String) = peer.sendText(chatId, text).getString("id").let { id -> waitUntil { id in handed } }

        // The message sent into the open chat must not notify, and the one sent while
        // notifications are off must stay silent as well.
        AppContainer.activeChatId = chatId
        send("в открытом чате")
        AppContainer.activeChatId = null
        Prefs(app).notificationsEnabled = false
        send("уведомления выключены")
        Prefs(app).notificationsEnabled = true
        // This message is posted raw rather than through sendText so it can be flagged as
        // encrypted. The notification must then show the decrypted text.
        peer.call("POST", "chats/$chatId/messages", JSONObject().put("type", "text")
            .put("text", peerKeys.encrypt("тайна", myKey)).put("is_encrypted", true))
        waitUntil { notification() != null }
        // A list holding only "тайна" shows that neither of the two earlier messages reached this
        // chat's notification.
        assertEquals(listOf("тайна"), notification()!!.lines())
        assertEquals("Егор", notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun replyFromTheNotificationIsSentSealedAndMarkReadClearsTheChat() {
        val myKey = startApp()
        val asked = peer.sendText(chatId, "как дела?").getString("id")
        waitUntil { notification() != null }
        peer.socket // connected now, so the next message it hears is the reply

        val typed = Intent()
        // Builds the intent the system would deliver after the user types into the notification's
        // reply field, keyed by the helper's own reply key.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(NotificationHelper.KEY_TEXT_REPLY).build()), typed,
            Bundle().apply { putCharSequence(NotificationHelper.KEY_TEXT_REPLY, "отлично") })
        // Action 0 is the reply action. Action 1, used further down, marks the chat read.
        notification()!!.actions[0].actionIntent.send(app, 0, typed)
        shadowOf(Looper.getMainLooper()).idle() // the broadcast reaches the app's receiver
        // The reply must reach the peer encrypted for its keys and linked by reply_to to the
        // message it answers.
        val reply = (peer.await("msg:new") as JSONObject).getJSONObject("message")
        assertEquals("отлично", peerKeys.decrypt(reply.getString("text"), myKey))
        assertEquals(asked, reply.getString("reply_to"))
        waitUntil { notification() == null && me.unread() == 0 }

        peer.sendText(chatId, "а у тебя?")
        waitUntil { notification() != null }
        // send() without an intent fires the mark-read action as it stands.
        notification()!!.actions[1].actionIntent.send()
        waitUntil { notification() == null && me.unread() == 0 }
    }
}
