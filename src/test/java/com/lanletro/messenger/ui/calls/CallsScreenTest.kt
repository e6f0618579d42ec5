/*
 * A Robolectric test runs a call against the test server: the app dials a peer with startVoipCall,
 * and the peer declines over its own socket. The test then checks that the Calls tab lists the
 * attempt and that tapping the entry dials the same peer again. CallManager is a single shared
 * object, so its state is read live through a getter. After each test it is hung up and awaited
 * back to IDLE.
 */
package com.lanletro.messenger.ui.calls

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.call.CallManager.Phase
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.ui.call.startVoipCall
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** [calls]: the Calls tab lists the call log and calls back from it. */
@RunWith(RobolectricTestRunner::class)
class CallsScreenTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so every wait reads the current value of CallManager's state flow.
     */
    private val state get() = CallManager.state.value

    @After
    fun leaveIdle() {
        // @After runs even when a test fails mid-call, so the next test starts from IDLE.
        CallManager.hangup()
        compose.waitUntil(5_000) { state.phase == Phase.IDLE }
    }

    @Test
    fun aDeclinedCallShowsInTheCallsTabAndIsCalledBackFromIt() {
        val me = server.signUp("Кира")
        // Touching socket up front connects the peer before the call rings it.
        val peer = server.signUp("Лев").apply { socket }
        signInApp(me)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { AppContainer.socket.connected.value }
            // Started with video on, as the log entry and state.video below confirm.
            scenario.onActivity { it.startVoipCall(it, peer.id, peer.name, null, true) }
            val first = (peer.await("call:incoming") as JSONObject).getString("callId")
            peer.socket.emit("call:decline", JSONObject().put("callId", first))
            // The decline reaches the app as endReason "declined", then the call drops to IDLE,
            // and only then is the log checked.
            compose.waitUntil(10_000) { state.endReason == "declined" }
            compose.waitUntil(5_000) { state.phase == Phase.IDLE }

            compose.onNode(hasText("Звонки") and hasClickAction()).performClick()
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Лев")).fetchSemanticsNodes().isNotEmpty() }
            // substring = true, since the entry's line may hold more than the call kind.
            compose.onNode(hasText("Исходящий видеозвонок", substring = true)).assertExists()
            // Лев is no contact: the call back takes the name from the log.
            compose.onNode(hasText("Лев")).performClick()
            // Tapping the entry starts an outgoing video call to the logged name at once, with no
            // contact needed.
            assertEquals(Triple(Phase.OUTGOING_RINGING, "Лев", true), Triple(state.phase, state.peerName, state.video))
            val again = peer.await("call:incoming") as JSONObject
            // A new call id shows the tap placed a fresh call rather than reusing the declined
            // one.
            assertTrue(again.getBoolean("video") && again.getString("callId") != first)
        }
    }
}
