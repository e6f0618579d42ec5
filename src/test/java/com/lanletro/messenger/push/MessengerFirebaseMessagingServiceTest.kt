/*
 * Delivers FCM data pushes the way the platform does: it starts MessengerFirebaseMessagingService
 * with an ACTION_MESSAGING_EVENT intent whose extras are the data pairs. It then checks the
 * notifications and call state that result while the app's socket is down. A chat message is
 * notified only when its chat is not the active one. Its notification is keyed by the chat id's
 * hashCode and carries MessagingStyle messages. An incoming-call push moves CallManager into
 * INCOMING_RINGING with the call's id, peer and video flag, and posts the call notification.
 */
package com.lanletro.messenger.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.testing.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** [notifications] pushes, delivered as the device does, while the app is not connected. */
@RunWith(RobolectricTestRunner::class)
class MessengerFirebaseMessagingServiceTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the notification posted under an id from Robolectric's shadow NotificationManager, or
     * null if none.
     */
    private fun posted(id: Int): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /** The device delivers a data push: the app's messaging service started with the event. */
    private fun deliver(vararg data: Pair<String, String>) {
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(app, MessengerFirebaseMessagingService::class.java)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // create() then startCommand() hands the intent to the service as the system would for an
        // incoming push.
        Robolectric.buildService(MessengerFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun pushedChatMessageIsNotifiedUnlessItsChatIsOpenAndPushedCallRings() {
        val me = server.signUp("Зоя")
        val peer = server.signUp("Иван")
        val chatId = peer.directChatWith(me.id)
        signInApp(me)
        // Granted before any push, so the service is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each message is sent over REST first, so the push carries a real message id.
        fun push(text: String) = peer.sendText(chatId, text).let { m ->
            deliver("type" to "chat_message", "chatId" to chatId, "senderName" to peer.name, "senderId" to peer.id,
                "messageId" to m.getString("id"), "body" to text)
        }
        // With the chat open, this first push must add nothing to the chat's notification.
        AppContainer.activeChatId = chatId
        push("в открытый чат")
        AppContainer.activeChatId = null
        push("из пуша")
        waitUntil { posted(chatId.hashCode()) != null }
        // The list holds only the second text, which proves the first push was not notified.
        assertEquals(listOf("из пуша"), NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(posted(chatId.hashCode())!!)!!.messages.map { it.text.toString() })

        // Starts a real call on the server, so the push below carries a call id the server knows.
        peer.socket.emit("call:start", JSONObject().put("calleeId", me.id).put("video", true))
        val callId = (peer.await("call:ringing") as JSONObject).getString("callId")
        // The push carries video as the string "1"; the state must read it as true.
        deliver("type" to "incoming_call", "callId" to callId, "fromUserId" to peer.id, "fromName" to peer.name, "video" to "1")
        val state = CallManager.state.value
        assertEquals(listOf(CallManager.Phase.INCOMING_RINGING, callId, peer.id, true),
            listOf(state.phase, state.callId, state.peerId, state.video))
        val ringing = posted(NotificationHelper.CALL_NOTIFICATION_ID)!!.extras
        assertEquals("Иван: Видеозвонок", "${ringing.getCharSequence(Notification.EXTRA_TITLE)}: ${ringing.getCharSequence(Notification.EXTRA_TEXT)}")
        // CallManager is a singleton, so the call is declined to avoid leaving it ringing for
        // later tests.
        CallManager.declineIncoming()
    }
}
