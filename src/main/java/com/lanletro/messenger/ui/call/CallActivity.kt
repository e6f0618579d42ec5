/*
 * Hosts the call screen and ties its four button callbacks to CallManager, the telecom integration
 * and the foreground CallService. On create it clears the ringing notification, initialises
 * CallManager and starts ICE server loading on a background thread before building the UI.
 * Returning to a connecting or connected call restarts the service, and leaving during such a
 * video call switches to a 9:16 picture-in-picture window.
 */
package com.lanletro.messenger.ui.call

import android.Manifest
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanletro.messenger.call.CallActionReceiver
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.call.CallNotifier
import com.lanletro.messenger.call.TelecomIntegration
import com.lanletro.messenger.service.CallService
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer

/**
 * Full-screen call UI driven by [CallManager]. Keeps the screen on and enters
 * Picture-in-Picture during a connecting or connected video call.
 */
class CallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The ringing notification gives way to this screen; the ongoing call's notification,
        // which shares its id, stays.
        val phase = CallManager.state.value.phase
        if (phase != CallManager.Phase.CONNECTING && phase != CallManager.Phase.CONNECTED) CallNotifier.cancel(this)
        CallManager.init(applicationContext)
        // The incoming-call notification's accept action opens this screen to accept the call.
        if (intent?.action == CallActionReceiver.ACTION_ACCEPT) CallManager.acceptIncoming()
        // The call needs the microphone, and the camera for video.
        val missing = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { CallManager.state.value.video })
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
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

/*
 * Renders the full-screen call UI in Jetpack Compose, driven entirely by the state flow that
 * CallManager exposes. CallScreen collects that state and picks a layout: either a centered name
 * and status, or remote video with a header and a floating self-view. Button taps go either to the
 * callback parameters or straight to CallManager methods. Side effects are keyed on the call
 * phase: one finishes the hosting Activity after the call ends, one holds audio focus, and one
 * ticks the call timer. FloatingSelfView, RoundBtn and fmtTimer are private building blocks used
 * only by CallScreen.
 */

/**
 * Полноэкранный экран звонка поверх [CallManager].
 * Состояние звонка берётся из [CallManager.state].
 *
 * Владеет [AudioFocusController]: захватывает фокус, когда звонок в фазе
 * CONNECTING/CONNECTED, и отпускает при уходе экрана из композиции.
 */
@Composable
fun CallScreen(
    onCollapse: () -> Unit,
    onEndCall: () -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Lifecycle-aware collection pauses while the screen is below STARTED, so every branch below
    // is a function of this snapshot plus elapsedSec.
    val state by CallManager.state.collectAsStateWithLifecycle()
    // This is expected to be the hosting Activity; if it is not, the safe cast below yields null
    // and nothing is finished.
    val context = LocalContext.current

    // Auto-close the Activity a beat after the call ends.
    LaunchedEffect(state.phase) {
        if (state.phase == CallManager.Phase.ENDED || state.phase == CallManager.Phase.IDLE) {
            delay(1500)
            // The phase is re-read from the live value rather than the captured state, so the
            // Activity is finished only if the call is still over after 1500 ms. Any change of
            // phase also cancels this coroutine, because phase is the effect key.
            if (CallManager.state.value.phase == CallManager.Phase.ENDED ||
                CallManager.state.value.phase == CallManager.Phase.IDLE
            ) {
                (context as? Activity)?.finish()
            }
        }
    }

    // Acquire audio focus while the call is connecting or connected, and again on every resume.
    val owner = LocalLifecycleOwner.current
    // remember keeps a single controller across recompositions, so the acquire and release calls
    // below act on the same instance.
    val controller = remember { AudioFocusController() }
    // Keyed on owner and phase, so each phase change disposes the old observer and registers a new
    // one with a freshly computed shouldAcquire. A resume after the call ends therefore does not
    // request focus again.
    DisposableEffect(owner, state.phase) {
        val shouldAcquire = state.phase == CallManager.Phase.CONNECTING ||
            state.phase == CallManager.Phase.CONNECTED
        // ON_RESUME requests focus again whenever the screen returns to the foreground during a
        // live call. All other lifecycle events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME ->
                    if (shouldAcquire) controller.acquire(context)
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        // This immediate call covers reaching CONNECTING or CONNECTED while already resumed, when
        // no ON_RESUME will arrive. Moving from CONNECTING to CONNECTED calls acquire a second
        // time.
        if (shouldAcquire) controller.acquire(context)
        onDispose {
            // Only the observer is removed here. Focus is kept across phase changes and is
            // released solely by the Unit-keyed effect below.
            owner.lifecycle.removeObserver(observer)
        }
    }
    // With Unit as the key, this dispose runs only when CallScreen leaves composition, never on a
    // phase change.
    DisposableEffect(Unit) {
        onDispose { controller.release(context) }
    }

    // Video UI is shown only while a video call is connecting or connected.
    val inCallVideo = state.video && (state.phase == CallManager.Phase.CONNECTED || state.phase == CallManager.Phase.CONNECTING)

    // Seconds since the call was connected; ticks once per second.
    var elapsedSec by remember { mutableStateOf(0L) }
    // Restarting on connectedAt as well makes the timer follow a newly reported connection time.
    LaunchedEffect(state.phase, state.connectedAt) {
        // Outside CONNECTED, or without a positive timestamp, the timer reads zero and no loop is
        // started.
        if (state.phase != CallManager.Phase.CONNECTED || state.connectedAt <= 0L) {
            elapsedSec = 0L
            return@LaunchedEffect
        }
        while (true) {
            // The value is recomputed from the wall clock instead of being incremented, so delays
            // that run late do not add up. For example, connectedAt 125000 ms ago gives 125, which
            // the header shows as 02:05. The loop stops only when a key change or leaving
            // composition cancels it.
            elapsedSec = (System.currentTimeMillis() - state.connectedAt) / 1000
            delay(1000)
        }
    }

    // Children draw in order, so the video or status text sits at the bottom, then the header and
    // self-view, and the button column on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0E1420)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Remote video fills the screen, under the rest of the UI.
        if (inCallVideo) {
            // The factory runs once each time this view enters composition, so the remote renderer
            // is handed to CallManager only then. It is never mirrored because it shows the peer.
            AndroidView(
                factory = { c ->
                    SurfaceViewRenderer(c).apply {
                        setMirror(false)
                        CallManager.attachRenderers(local = null, remote = this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // No video (yet) — center the name and status.
            Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text(
                    state.peerName ?: "Звонок",
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                // Only the incoming ring text depends on video versus audio. IDLE and any other
                // phase produce an empty status line.
                val statusText = when (state.phase) {
                    CallManager.Phase.INCOMING_RINGING -> if (state.video) "Входящий видеозвонок" else "Входящий звонок"
                    CallManager.Phase.OUTGOING_RINGING -> "Вызов…"
                    CallManager.Phase.CONNECTING -> "Соединение…"
                    CallManager.Phase.CONNECTED -> "На связи"
                    CallManager.Phase.ENDED -> "Завершено"
                    else -> ""
                }
                Text(statusText, color = Color(0xFFB8C2D1), fontSize = 15.sp)
            }
        }

        // Video chrome — top-left: collapse chevron + peerName + timer.
        if (inCallVideo) {
            // The header is padded 40 dp from the top and 12 dp from the start. The chevron calls
            // onCollapse, which leaves the call running.
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 12.dp, top = 40.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(0x66202B3B))
                        .clickable { onCollapse() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(state.peerName ?: "Звонок", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    // Because inCallVideo allows only CONNECTED or CONNECTING, the else branch is
                    // not reached while this header is visible.
                    Text(
                        when (state.phase) {
                            CallManager.Phase.CONNECTED -> fmtTimer(elapsedSec)
                            CallManager.Phase.CONNECTING -> "Соединение…"
                            else -> ""
                        },
                        color = Color(0xFFCDD6E3),
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // Floating self-view — draggable; top-right. Mirrored for the front camera.
        if (inCallVideo && state.cameraOn) {
            // The self-view exists only while the camera is on. Turning the camera off removes it
            // from composition, which also resets its drag offset.
            FloatingSelfView(
                cameraFront = state.cameraFront,
                onClick = { CallManager.switchCamera() },
            )
        }

        // Buttons at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Bottom,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An incoming ring shows only decline and accept. Every other phase, including
                // outgoing ringing and ENDED, shows the in-call controls with hang-up.
                when (state.phase) {
                    CallManager.Phase.INCOMING_RINGING -> {
                        RoundBtn(Icons.Default.CallEnd, Color(0xFFE53935), onDecline)
                        RoundBtn(Icons.Default.Call, Color(0xFF25C16B), onAccept)
                    }
                    else -> {
                        // A tap sends the negation of the current snapshot. The icon and color
                        // change only after CallManager emits the new state.
                        RoundBtn(
                            icon = if (state.micMuted) Icons.Default.MicOff else Icons.Default.Mic,
                            bg = if (state.micMuted) Color(0xFFE53935) else Color(0x66202B3B),
                            onClick = { CallManager.setMicMuted(!state.micMuted) },
                        )
                        // This tests state.video rather than inCallVideo, so camera controls
                        // already appear while a video call is ringing out. Audio calls get the
                        // speaker toggle instead.
                        if (state.video) {
                            RoundBtn(
                                icon = if (state.cameraOn) Icons.Default.Videocam else Icons.Default.VideocamOff,
                                bg = Color(0x66202B3B),
                                onClick = { CallManager.toggleCamera() },
                            )
                            RoundBtn(
                                icon = Icons.Default.Cameraswitch,
                                bg = Color(0x66202B3B),
                                onClick = { CallManager.switchCamera() },
                            )
                        } else {
                            // VolumeUp stands for the speaker toggle.
                            RoundBtn(
                                icon = Icons.Default.VolumeUp,
                                bg = if (state.speakerOn) Color(0xFF2B68FF) else Color(0x66202B3B),
                                onClick = { CallManager.setSpeaker(!state.speakerOn) },
                            )
                        }
                        // Hang-up is always the last button, whichever controls precede it.
                        RoundBtn(Icons.Default.CallEnd, Color(0xFFE53935), onEndCall)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The BoxScope receiver lets the self-view align itself to the parent Box's top-end corner.
 */
@Composable
private fun BoxScope.FloatingSelfView(
    cameraFront: Boolean,
    onClick: () -> Unit,
) {
    // The drag offset in pixels is plain remembered state. It is not saved, and it returns to zero
    // whenever this composable is recreated.
    var offset by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(start = 0.dp, top = 120.dp, end = 16.dp, bottom = 0.dp)
            .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
            .size(width = 120.dp, height = 168.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF1A2230))
            .pointerInput(Unit) {
                // Consuming each change stops parents from also handling the drag. Each dragAmount
                // adds to offset, which the offset modifier applies on top of the fixed padding
                // position.
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    offset += dragAmount
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { c ->
                SurfaceViewRenderer(c).apply {
                    // Mirroring follows cameraFront (see update), and the renderer is passed to
                    // CallManager as the local sink.
                    setMirror(cameraFront)
                    CallManager.attachRenderers(local = this, remote = null)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.setMirror(cameraFront) },
        )
        // The label text recomposes with cameraFront, showing whether the front or rear camera is
        // active.
        Text(
            text = if (cameraFront) "Вы · фронт" else "Вы · тыл",
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp),
            color = Color.White,
            fontSize = 11.sp,
        )
        // Tap the chip in the corner to switch cameras.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(30.dp)
                .clip(CircleShape)
                .background(Color(0x99202B3B))
                .clickable { onClick() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Cameraswitch,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Every control is a 60 dp circle whose color carries state. The icon has no content description.
 */
@Composable
private fun RoundBtn(icon: ImageVector, bg: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(60.dp)
            .clip(CircleShape)
            .background(bg)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, modifier = Modifier.size(26.dp), tint = Color.White)
    }
}

/**
 * Minutes are never folded into hours: 3725 s gives 62 and 5, formatted as "62:05".
 */
private fun fmtTimer(sec: Long): String {
    val m = sec / 60
    val s = sec % 60
    return "%02d:%02d".format(m, s)
}
