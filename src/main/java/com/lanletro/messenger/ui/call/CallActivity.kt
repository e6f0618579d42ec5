/*
 * Hosts the call screen and ties its four button callbacks to CallManager, the telecom integration
 * and the foreground CallService. On create it clears the call notification, initialises
 * CallManager and starts ICE server loading on a background thread before building the UI.
 * Returning to a connecting or connected call restarts the service, and leaving during such a
 * video call switches to a 9:16 picture-in-picture window.
 */
package com.lanletro.messenger.ui.call

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.call.CallNotifier
import com.lanletro.messenger.call.TelecomIntegration
import com.lanletro.messenger.service.CallService

/**
 * Full-screen call UI driven by [CallManager]. Keeps the screen on and enters
 * Picture-in-Picture during a connecting or connected video call.
 */
class CallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        CallNotifier.cancel(this)
        CallManager.init(applicationContext)
        loadIceServers()
        setContent {
            CallScreen(
                { enterPipIfVideo() },
                {
                    CallManager.hangup()
                    TelecomIntegration.disconnect(android.telecom.DisconnectCause.LOCAL)
                    CallService.stop(this@CallActivity)
                    finish()
                },
                {
                    // Accept callback: the service starts with the call's video flag before the
                    // incoming call is accepted.
                    CallService.start(this@CallActivity, CallManager.state.value.video)
                    CallManager.acceptIncoming()
                },
                {
                    CallManager.declineIncoming()
                    CallService.stop(this@CallActivity)
                    finish()
                },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Restart the call service when returning to an active call.
        val phase = CallManager.state.value.phase
        // Only these two phases count as an active call, and any other phase leaves the service
        // alone.
        if (phase == CallManager.Phase.CONNECTING || phase == CallManager.Phase.CONNECTED) {
            CallService.start(this@CallActivity, CallManager.state.value.video)
        }
    }

    // Leaving the activity during a video call switches to Picture-in-Picture.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPipIfVideo()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    private fun enterPipIfVideo() {
        // Only video calls that are connecting or connected go to PiP, in a 9:16 window.
        val s = CallManager.state.value
        if (!s.video) return
        if (s.phase != CallManager.Phase.CONNECTING && s.phase != CallManager.Phase.CONNECTED) return
        // Any failure entering PiP is ignored, and the activity stays full screen.
        runCatching {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(9, 16))
                    .build(),
            )
        }
    }

    // Fetches the ICE servers off the main thread.
    private fun loadIceServers() {
        // The thread is neither joined nor awaited, so onCreate goes straight on to setContent
        // while the fetch runs.
        Thread { CallManager.ensureIceServers(applicationContext) }.start()
    }
}
