/*
 * Exercises CallManager's call flows against a shared test server. The other party is a second
 * user whose socket sends and awaits the call:* events by hand. Outgoing calls start from
 * MainActivity and connect once the peer accepts and answers the offer. Incoming calls arrive by
 * socket or by push and are handled through the call notification or CallActivity. The tests read
 * CallManager.state, the notification posted under the notifier's id, the peer's received events
 * and the call log in Prefs. leaveIdle runs after every test so the next one starts from IDLE.
 */
package com.lanletro.messenger.call

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.call.CallManager.Phase
import com.lanletro.messenger.push.MessengerFirebaseMessagingService
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.TestUser
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.ui.call.CallActivity
import com.lanletro.messenger.ui.call.startVoipCall
import com.lanletro.messenger.util.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** [calls]: outgoing and incoming calls over the socket's call:* signalling, the other side a second client. */
@RunWith(RobolectricTestRunner::class)
class CallManagerTest {
    /**
     * All tests share one class-wide server, and each test signs up fresh users so that calls from
     * different tests don't mix.
     */
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    /**
     * The compose rule is empty because each test launches its own activities. Its waitUntil also
     * serves as the polling helper for non-UI conditions.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The state is read anew on every access, so the polling waits see the current value.
     */
    private val state get() = CallManager.state.value

    /**
     * Polls for up to ten seconds. A phase that is entered and left between two polls would be
     * missed.
     */
    private fun waitPhase(phase: Phase) = compose.waitUntil(10_000) { state.phase == phase }

    /** Waits for the incoming call's ring and its notification. */
    private fun waitRinging() = compose.waitUntil(10_000) { state.phase == Phase.INCOMING_RINGING && callNotification() != null }

    /** The next call:signal of [type] the peer gets. */
    private fun TestUser.awaitSignal(type: String): JSONObject {
        // Discards call:signal payloads of other types until one matches. If none matches, it
        // waits as long as await does.
        while (true) {
            val payload = (await("call:signal") as JSONObject).getJSONObject("payload")
            if (payload.getString("type") == type) return payload
        }
    }

    /**
     * Sends a payload of the given type with a minimal SDP, standing for the peer's answer or
     * offer.
     */
    private fun TestUser.signal(callId: String, type: String, sdp: String = "v=0\r\n") =
        socket.emit("call:signal", JSONObject().put("callId", callId).put("payload", JSONObject().put("type", type).put("sdp", sdp)))

    /**
     * Signs "Анна" in, starts MainActivity and calls "Борис" from it; Борис accepts and answers the
     * offer. Returns Борис, the call id and the offer's SDP, with the call CONNECTED.
     */
    private fun connectedOutgoing(video: Boolean): Triple<TestUser, String, String> {
        val me = server.signUp("Анна")
        // Reading socket here makes the peer connect before the call starts, so call:incoming is
        // not missed.
        val peer = server.signUp("Борис").apply { socket }
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { AppContainer.socket.connected.value }
            // The activity serves both as receiver and as context. Robolectric only records the
            // CallActivity start that follows rather than opening the screen.
            scenario.onActivity { it.startVoipCall(it, peer.id, peer.name, null, video) }
            assertEquals(Phase.OUTGOING_RINGING, state.phase)
            scenario.onActivity { assertEquals(CallActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className) }
        }
        // The callee learns of the call through call:incoming. Its video flag must match the call
        // type, and its callId is the id used from here on.
        val incoming = peer.await("call:incoming") as JSONObject
        assertEquals(video, incoming.getBoolean("video"))
        val callId = incoming.getString("callId")
        // The peer accepts first, and only then does the app send its offer. Answering that offer
        // should bring the call to CONNECTED with a start time recorded.
        peer.socket.emit("call:accept", JSONObject().put("callId", callId))
        val offer = peer.awaitSignal("offer").getString("sdp")
        peer.signal(callId, "answer")
        waitPhase(Phase.CONNECTED)
        assertTrue(state.connectedAt > 0)
        assertEquals(callId, state.callId)
        return Triple(peer, callId, offer)
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Returns null when no call notification is posted. Ringing and ongoing calls use the same
     * notification id.
     */
    private fun callNotification(): Notification? = notifications.getNotification(CallNotifier.NOTIFICATION_ID)

    /** Taps the call notification's action with that title, as the system sends its intent. */
    private fun tapAction(title: String) {
        // Actions are matched by title, so renaming the notification's buttons breaks these tests.
        callNotification()!!.actions.first { it.title == title }.actionIntent.send()
        // Idling the main looper delivers the broadcast or activity start from the intent before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs [me] in with the socket connected, as the app's start does; [peer] rings them. */
    private fun ringMe(me: TestUser, peer: TestUser, connect: Boolean = true): String {
        signInApp(me)
        // With connect set to false the app stays offline, so the server has to reach it by push.
        if (connect) {
            AppContainer.onLoggedIn()
            compose.waitUntil(10_000) { AppContainer.socket.connected.value }
        }
        peer.socket.emit("call:start", JSONObject().put("calleeId", me.id).put("video", false))
        // The caller learns the call id from call:ringing.
        return (peer.await("call:ringing") as JSONObject).getString("callId")
    }

    @After
    fun leaveIdle() {
        // Ends any call a test left behind. Waiting for IDLE keeps the next test from starting
        // while this call is still ending.
        CallManager.hangup()
        compose.waitUntil(5_000) { state.phase == Phase.IDLE }
    }

    @Test
    fun outgoingAudioCallConnectsMutesSpeaksAndHangsUpFromTheScreen() {
        val (peer, callId, _) = connectedOutgoing(video = false)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        ActivityScenario.launch(CallActivity::class.java).use {
            // Mic, speaker, hang up.
            compose.onAllNodes(hasClickAction())[0].performClick()
            compose.waitUntil { state.micMuted }
            // Muting must disable the local audio track itself, not just set the flag in the
            // state.
            assertFalse(CallManager.audioTrack!!.enabled())
            compose.onAllNodes(hasClickAction())[1].performClick()
            compose.waitUntil { state.speakerOn }
            // The speaker toggle must reach AudioManager, and after hangup the speaker is expected
            // to be off again.
            assertTrue(audio.isSpeakerphoneOn)
            compose.onAllNodes(hasClickAction())[2].performClick()
            // Hanging up notifies the peer with call:ended carrying this call's id.
            assertEquals(callId, (peer.await("call:ended") as JSONObject).getString("callId"))
            waitPhase(Phase.IDLE)
        }
        assertFalse(audio.isSpeakerphoneOn)
        // The test takes the first log entry as this call's record: outgoing, answered, audio, to
        // Борис.
        val entry = Prefs(app).callLog().first()
        assertEquals(peer.id to "Борис", entry.peerId to entry.peerName)
        assertTrue(entry.outgoing && !entry.missed && !entry.video)
    }

    @Test
    fun videoCallSwitchesAndTurnsOffTheCamera() {
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        // Adds a back camera "0" and a front camera "1" to the shadow CameraManager, so the video
        // call has two facings to switch between.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, c)
        }
        val (_, _, offer) = connectedOutgoing(video = true)
        // The offer the peer received must contain a video section, and the call starts with the
        // front camera on.
        assertTrue("m=video" in offer)
        assertTrue(state.cameraOn && state.cameraFront)
        ActivityScenario.launch(CallActivity::class.java).use {
            // The last four buttons: mic, camera, switch, hang up.
            fun button(fromEnd: Int) = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size.let {
                compose.onAllNodes(hasClickAction())[it - fromEnd]
            }
            // The local preview's label names the camera facing. It changes when the camera
            // switches and disappears once the camera is off.
            compose.onNode(hasText("Вы · фронт")).assertExists()
            button(2).performClick()
            compose.waitUntil { !state.cameraFront }
            compose.onNode(hasText("Вы · тыл")).assertExists()
            button(3).performClick()
            compose.waitUntil { !state.cameraOn }
            compose.onNode(hasText("Вы · тыл")).assertDoesNotExist()
            // Reads the private capturer by reflection to check that capture itself stopped,
            // beyond the flag in the state.
            val capturer = CallManager::class.java.getDeclaredField("capturer").apply { isAccessible = true }
                .get(CallManager) as org.webrtc.Camera2Capturer
            assertFalse(capturer.capturing)
        }
    }

    @Test
    fun incomingBySocketIsAcceptedFromTheNotificationUntilTheCallerEnds() {
        val peer = server.signUp("Глеб").apply { socket }
        val callId = ringMe(server.signUp("Вера"), peer)
        waitRinging()
        // The ringing notification is titled with the caller's name.
        assertEquals("Глеб", callNotification()!!.extras.getString(Notification.EXTRA_TITLE))
        // Accept opens the call screen itself (Android 12+ lets no receiver start it), which accepts.
        assertTrue(shadowOf(callNotification()!!.actions.first { it.title == "Принять" }.actionIntent).isActivity)
        tapAction("Принять")
        // Tapping Accept recorded an activity start. The test launches CallActivity with that same
        // intent, so the screen receives exactly what the notification sent.
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, screen.component?.className)
        ActivityScenario.launch<CallActivity>(screen).use { scenario ->
            assertEquals(callId, (peer.await("call:accepted") as JSONObject).getString("callId"))
            peer.signal(callId, "offer")
            peer.awaitSignal("answer")
            waitPhase(Phase.CONNECTED)
            // The call screen leaves the ongoing call's notification, which bears the caller's name.
            scenario.recreate()
            callNotification()!!.extras.run {
                assertEquals("Глеб" to "Идёт разговор", getString(Notification.EXTRA_TITLE) to getString(Notification.EXTRA_TEXT))
            }
            // The caller ends the call. The app must pass through ENDED to IDLE, remove the
            // notification and finish the screen.
            peer.socket.emit("call:end", JSONObject().put("callId", callId))
            waitPhase(Phase.ENDED)
            waitPhase(Phase.IDLE)
            assertNull(callNotification())
            lateinit var activity: CallActivity
            scenario.onActivity { activity = it }
            // The activity may finish after the state reaches IDLE, so the test polls for it
            // instead of checking once.
            compose.waitUntil(5_000) { activity.isFinishing }
        }
        val entry = Prefs(app).callLog().first()
        // An incoming call that was accepted is logged as neither outgoing nor missed.
        assertTrue(!entry.outgoing && !entry.missed && entry.peerName == "Глеб")
    }

    @Test
    fun incomingByPushRingsOnceAndIsDeclinedFromTheNotification() {
        val me = server.signUp("Дина")
        val peer = server.signUp("Егор").apply { socket }
        // Registering a device token lets the server push to this user while their socket is down.
        me.call("POST", "device-token", JSONObject().put("token", "device-" + me.id))
        // The app is not running when the call starts, so the server pushes it.
        val callId = ringMe(me, peer, connect = false)
        // The server writes one log line per push. The group captures the JSON after data= for
        // this user.
        val pushed = Regex("""PUSH user=${me.id} \S+ data=(.*)""")
        compose.waitUntil(5_000) { pushed.containsMatchIn(server.log.readText()) }
        val data = JSONObject(pushed.find(server.log.readText())!!.groupValues[1])
        assertEquals(callId, data.getString("callId"))
        val push = Intent(app, MessengerFirebaseMessagingService::class.java).setAction("com.google.firebase.MESSAGING_EVENT")
        // Copies every data field as a string extra onto a MESSAGING_EVENT intent, the form in
        // which the Firebase messaging service receives a push.
        data.keys().forEach { push.putExtra(it, data.getString(it)) }
        // The push starts the process, which connects, then the service gets the message.
        AppContainer.onLoggedIn()
        // Creating and starting the service by hand delivers the push as the platform would, with
        // start id 1.
        Robolectric.buildService(MessengerFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        waitRinging()
        assertEquals("Егор", callNotification()!!.extras.getString(Notification.EXTRA_TITLE))
        tapAction("Отклонить")
        assertEquals(callId, (peer.await("call:declined") as JSONObject).getString("callId"))
        waitPhase(Phase.IDLE)
        assertNull(callNotification())
        // A declined incoming call is logged as missed.
        assertTrue(Prefs(app).callLog().first().missed)
        // The same call delivered again (a late push) does not ring a second time.
        Robolectric.buildService(MessengerFirebaseMessagingService::class.java, push).create().startCommand(0, 2)
        assertEquals(Phase.IDLE, state.phase)
        assertNull(callNotification())
    }

    @Test
    fun incomingIsDeclinedAndAcceptedFromTheCallScreenAndABusyCallerIsDeclined() {
        val me = server.signUp("Жанна")
        val peer = server.signUp("Зоя").apply { socket }
        // The first call is declined from the screen. A second call from the same peer is then
        // accepted. Each call has its own id.
        val first = ringMe(me, peer)
        waitRinging()
        // Ringing shows decline, then accept.
        ActivityScenario.launch(CallActivity::class.java).use {
            compose.onAllNodes(hasClickAction())[0].performClick()
            assertEquals(first, (peer.await("call:declined") as JSONObject).getString("callId"))
        }
        // Waiting for IDLE first keeps the second call from arriving while the first one is still
        // ending.
        waitPhase(Phase.IDLE)
        peer.socket.emit("call:start", JSONObject().put("calleeId", me.id).put("video", false))
        val second = (peer.await("call:ringing") as JSONObject).getString("callId")
        waitRinging()
        ActivityScenario.launch(CallActivity::class.java).use {
            compose.onAllNodes(hasClickAction())[1].performClick()
            assertEquals(second, (peer.await("call:accepted") as JSONObject).getString("callId"))
            // Accepting moves the call to CONNECTING, and the peer sends no offer here, so the
            // phase is checked at that point.
            assertEquals(Phase.CONNECTING, state.phase)
            // A third user calling meanwhile is told busy, and the call goes on.
            val other = server.signUp("Ира")
            other.socket.emit("call:start", JSONObject().put("calleeId", me.id).put("video", false))
            assertEquals("busy", (other.await("call:declined") as JSONObject).getString("reason"))
            assertEquals(second, state.callId)
        }
    }

    @Test
    fun aCallToADeletedAccountEndsDeclinedBeforeItRings() {
        val me = server.signUp("Олег")
        val gone = server.signUp("Пётр")
        // Archives Пётр's account on the server before Олег calls it.
        gone.call("POST", "account/archive", JSONObject())
        signInApp(me)
        AppContainer.onLoggedIn()
        compose.waitUntil(10_000) { AppContainer.socket.connected.value }
        // startOutgoing returns true because the call is set up locally before the server refuses
        // it.
        assertTrue(CallManager.startOutgoing(app, gone.id, "Пётр", null, false))
        // The server declines with no call:ringing first, so the call has no id yet.
        compose.waitUntil(10_000) { state.endReason == "declined" }
        waitPhase(Phase.IDLE)
        // A call refused before it ever got an id is still logged under the callee's id.
        assertEquals(gone.id, Prefs(app).callLog().first().peerId)
    }

    @Test
    fun aCallHungUpBeforeTheServerRingsEndsForThePeerToo() {
        val peer = server.signUp("Рита").apply { socket }
        signInApp(server.signUp("Семён"))
        AppContainer.onLoggedIn()
        compose.waitUntil(10_000) { AppContainer.socket.connected.value }
        CallManager.startOutgoing(app, peer.id, peer.name, null, false)
        // Hangs up right after starting. The peer must still see the call arrive and then end
        // under one and the same call id.
        CallManager.hangup()
        val callId = (peer.await("call:incoming") as JSONObject).getString("callId")
        assertEquals(callId, (peer.await("call:ended") as JSONObject).getString("callId"))
        // The app's side must return to IDLE as well.
        waitPhase(Phase.IDLE)
    }
}
