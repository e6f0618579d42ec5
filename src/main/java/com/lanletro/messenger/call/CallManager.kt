/*
 * Runs the one call the app holds at a time, over the socket's call:* signalling and the org.webrtc
 * engine. init starts the socket collectors once; a call starts with startOutgoing or onIncoming,
 * goes through ringing, CONNECTING (after call:accept / call:accepted, when the initiator sends the
 * offer and the callee answers it) and CONNECTED (reported by PeerConnectionObserver), and every end
 * (hang-up, decline, remote end, ICE failure, connect timeout) goes through scheduleReset, which
 * tears the media down once, writes the call log entry and returns the state to IDLE shortly after.
 */
package com.lanletro.messenger.call

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.telecom.DisconnectCause
import android.util.Log
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.CallLogEntry
import com.lanletro.messenger.data.remote.MessengerApi
import com.lanletro.messenger.data.remote.SocketClient
import com.lanletro.messenger.service.CallService
import com.lanletro.messenger.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import java.util.UUID

object CallManager {
    enum class Phase { IDLE, OUTGOING_RINGING, INCOMING_RINGING, CONNECTING, CONNECTED, ENDED }

    data class CallState(
        val phase: Phase = Phase.IDLE,
        val callId: String? = null,
        val peerId: String? = null,
        val peerName: String? = null,
        val peerAvatar: String? = null,
        val video: Boolean = false,
        /** Epoch ms when ICE connected; 0 while not connected. */
        val connectedAt: Long = 0L,
        val micMuted: Boolean = false,
        val cameraOn: Boolean = false,
        val cameraFront: Boolean = true,
        val speakerOn: Boolean = false,
        val endReason: String? = null,
    )

    val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state

    @Volatile var appContext: Context? = null
    @Volatile var isInitiator: Boolean = false
    @Volatile var iceServers: List<PeerConnection.IceServer> = emptyList()
    @Volatile var audioTrack: AudioTrack? = null
    @Volatile var remoteRenderer: SurfaceViewRenderer? = null
    @Volatile var remoteVideoTrack: VideoTrack? = null
    @Volatile var ringtone: Ringtone? = null

    private const val TAG = "CallManager"
    private const val CONNECT_TIMEOUT_MS = 30_000L
    private const val RESET_DELAY_MS = 2_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val api by lazy { MessengerApi.create() }
    private var started = false
    /** True from a call's start until its one-time teardown in scheduleReset. */
    private var inCall = false
    private var startedAt = 0L
    /** The last incoming call id, so the same call delivered by socket and by push rings once. */
    private var lastIncomingId: String? = null
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var peerConnection: PeerConnection? = null
    private var localVideoTrack: VideoTrack? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var capturer: CameraVideoCapturer? = null
    private var watchdog: Job? = null
    private var ringtoneJob: Job? = null
    private var resetJob: Job? = null
    private var pendingOffer: SocketClient.CallSignal? = null

    /** Keeps the application context; starts the socket's call collectors once per process. */
    @Synchronized
    fun init(context: Context) {
        appContext = context.applicationContext
        if (started) return
        started = true
        val socket = AppContainer.socket
        // Undispatched, so each collector has subscribed before init returns and no event is missed.
        listOf<suspend (SocketClient) -> Unit>(
            ::observeIncomingCalls, ::observeCallRinging, ::observeCallAccepted,
            ::observeCallDeclined, ::observeCallEnded, ::observeCallSignals,
        ).forEach { observe -> scope.launch(start = CoroutineStart.UNDISPATCHED) { observe(socket) } }
    }

    /** Rings [peerId] through call:start; false when another call is still going on. */
    fun startOutgoing(context: Context, peerId: String, peerName: String?, peerAvatar: String?, video: Boolean): Boolean {
        init(context)
        if (!begin()) return false
        isInitiator = true
        _state.value = CallState(
            phase = Phase.OUTGOING_RINGING, peerId = peerId, peerName = peerName?.ifBlank { null },
            peerAvatar = peerAvatar, video = video, cameraOn = video,
        )
        AppContainer.socket.callStart(peerId, video)
        return true
    }

    fun onIncoming(call: SocketClient.IncomingCall) {
        val cur = _state.value
        if (call.callId.isBlank() || call.callId == cur.callId || call.callId == lastIncomingId) return
        if (!begin()) {
            AppContainer.socket.callDecline(call.callId, "busy")
            return
        }
        lastIncomingId = call.callId
        isInitiator = false
        val name = call.fromName.ifBlank { null }
        _state.value = CallState(
            phase = Phase.INCOMING_RINGING, callId = call.callId, peerId = call.fromUserId.ifBlank { null },
            peerName = name, peerAvatar = call.fromAvatar, video = call.video, cameraOn = call.video,
        )
        startRingtone()
        CallNotifier.show(appContext, CallNotifier.CallUi(call.callId, name, call.video))
    }

    /** Claims the single call slot; false while a call is ringing, connecting or connected. */
    @Synchronized
    private fun begin(): Boolean {
        val phase = _state.value.phase
        if (phase != Phase.IDLE && phase != Phase.ENDED) return false
        resetJob?.cancel()
        inCall = true
        startedAt = System.currentTimeMillis()
        return true
    }

    fun acceptIncoming() {
        val s = _state.value
        val callId = s.callId ?: return
        if (s.phase != Phase.INCOMING_RINGING) return
        stopRingtone()
        _state.value = s.copy(phase = Phase.CONNECTING)
        AppContainer.socket.callAccept(callId, s.peerId)
        startConnectWatchdog(callId)
        appContext?.let { CallService.start(it, s.video) }
        pendingOffer?.takeIf { it.callId == callId }?.let { offer -> scope.launch { handleSignal(offer) } }
        pendingOffer = null
    }

    fun declineIncoming() {
        val s = _state.value
        if (s.phase != Phase.INCOMING_RINGING) return
        s.callId?.let { AppContainer.socket.callDecline(it) }
        _state.value = s.copy(phase = Phase.ENDED, endReason = "declined")
        scheduleReset()
    }

    fun hangup() {
        val s = _state.value
        when (s.phase) {
            Phase.INCOMING_RINGING -> return declineIncoming()
            Phase.IDLE, Phase.ENDED -> return
            else -> s.callId?.let { AppContainer.socket.callEnd(it) }
        }
        _state.value = s.copy(phase = Phase.ENDED, endReason = "hangup")
        scheduleReset()
    }

    /** Initiator side, after call:accepted: builds the connection and sends the offer. */
    fun createPeerConnectionAndOffer(callId: String) {
        scope.launch(Dispatchers.IO) {
            val ctx = appContext ?: return@launch
            ensureIceServers(ctx)
            if (_state.value.callId != callId) return@launch
            val pc = createPeerConnection(ctx) ?: return@launch
            pc.createOffer(SdpCallback(onCreate = { offer ->
                pc.setLocalDescription(SdpCallback(onSet = { sendDescription(callId, _state.value.peerId, offer) }), offer)
            }), MediaConstraints())
        }
    }

    /** Applies a peer's offer (answering it), answer or ICE candidate for the current call. */
    suspend fun handleSignal(signal: SocketClient.CallSignal) {
        val s = _state.value
        if (signal.callId != s.callId || s.phase == Phase.IDLE || s.phase == Phase.ENDED) return
        val p = signal.payload
        // An offer that comes before the user accepts waits for acceptIncoming.
        if (s.phase == Phase.INCOMING_RINGING) {
            if (p.optString("type") == "offer") pendingOffer = signal
            return
        }
        when (p.optString("type")) {
            "offer" -> {
                val ctx = appContext ?: return
                withContext(Dispatchers.IO) { ensureIceServers(ctx) }
                val pc = createPeerConnection(ctx) ?: return
                val to = signal.from.ifBlank { s.peerId }
                pc.setRemoteDescription(SdpCallback(onSet = {
                    pc.createAnswer(SdpCallback(onCreate = { answer ->
                        pc.setLocalDescription(SdpCallback(onSet = { sendDescription(signal.callId, to, answer) }), answer)
                    }), MediaConstraints())
                }), SessionDescription(SessionDescription.Type.OFFER, p.optString("sdp")))
            }
            "answer" -> peerConnection?.setRemoteDescription(
                SdpCallback(), SessionDescription(SessionDescription.Type.ANSWER, p.optString("sdp")),
            )
            "candidate" -> peerConnection?.addIceCandidate(
                IceCandidate(p.optString("sdpMid").ifBlank { null }, p.optInt("sdpMLineIndex"), p.optString("candidate")),
            )
        }
    }

    private fun sendDescription(callId: String, to: String?, sdp: SessionDescription) {
        AppContainer.socket.callSignal(callId, to, JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description))
    }

    fun sendCandidate(callId: String, candidate: IceCandidate) {
        AppContainer.socket.callSignal(
            callId, _state.value.peerId,
            JSONObject().put("type", "candidate").put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex),
        )
    }

    @Synchronized
    private fun createPeerConnection(ctx: Context): PeerConnection? {
        peerConnection?.let { return it }
        val f = factory ?: run {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
            PeerConnectionFactory.builder().createPeerConnectionFactory()
        }.also { factory = it }
        val pc = f.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), PeerConnectionObserver()) ?: return null
        // The microphone stays off until ICE connects; PeerConnectionObserver turns it on unless muted.
        audioTrack = f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints())).also {
            it.setEnabled(false)
            pc.addTrack(it, listOf("stream0"))
        }
        val s = _state.value
        if (s.video) {
            val enumerator = Camera2Enumerator(ctx)
            val names = enumerator.deviceNames
            val source = f.createVideoSource(false)
            capturer = (names.firstOrNull { enumerator.isFrontFacing(it) == s.cameraFront } ?: names.firstOrNull())
                ?.let { enumerator.createCapturer(it, null) }
                ?.also {
                    it.initialize(SurfaceTextureHelper.create("CaptureThread", egl().eglBaseContext), ctx, source.capturerObserver)
                    if (s.cameraOn) it.startCapture(1280, 720, 30)
                }
            localVideoTrack = f.createVideoTrack("video0", source).also { t ->
                t.setEnabled(s.cameraOn)
                localRenderer?.let { t.addSink(it) }
                pc.addTrack(t, listOf("stream0"))
            }
        }
        peerConnection = pc
        return pc
    }

    private fun egl(): EglBase = eglBase ?: EglBase.create().also { eglBase = it }

    /** Ends a call still CONNECTING after the timeout. */
    fun startConnectWatchdog(callId: String) {
        watchdog?.cancel()
        watchdog = scope.launch {
            delay(CONNECT_TIMEOUT_MS)
            val s = _state.value
            if (s.callId == callId && s.phase == Phase.CONNECTING) {
                AppContainer.socket.callDiag(callId, "connect-timeout")
                AppContainer.socket.callEnd(callId)
                _state.value = s.copy(phase = Phase.ENDED, endReason = "timeout")
                scheduleReset()
            }
        }
    }

    fun cancelConnectWatchdog() {
        watchdog?.cancel()
        watchdog = null
    }

    /**
     * Called once the state is ENDED: releases ringtone, media, notification and service, writes
     * the call log entry, then returns to IDLE after a short pause unless a new call has begun.
     */
    fun scheduleReset() {
        val s = _state.value
        synchronized(this) {
            if (!inCall) return
            inCall = false
        }
        cancelConnectWatchdog()
        stopRingtone()
        releaseMedia()
        appContext?.let { ctx ->
            CallService.stop(ctx)
            CallNotifier.cancel(ctx)
            if (s.speakerOn) setSpeakerphone(ctx, false)
            s.peerId?.let { peerId ->
                Prefs(ctx).addCall(
                    CallLogEntry(
                        id = s.callId ?: UUID.randomUUID().toString(), peerId = peerId, peerName = s.peerName ?: "",
                        peerAvatarUrl = s.peerAvatar, outgoing = isInitiator, video = s.video,
                        missed = !isInitiator && s.connectedAt == 0L, at = startedAt,
                    ),
                )
            }
        }
        TelecomIntegration.disconnect(if (s.endReason == "hangup") DisconnectCause.LOCAL else DisconnectCause.REMOTE)
        resetJob = scope.launch {
            delay(RESET_DELAY_MS)
            if (_state.value.phase == Phase.ENDED && _state.value.callId == s.callId) _state.value = CallState()
        }
    }

    @Synchronized
    private fun releaseMedia() {
        capturer?.let { runCatching { it.stopCapture() }; it.dispose() }
        capturer = null
        localRenderer?.let { r -> localVideoTrack?.removeSink(r); r.release() }
        remoteRenderer?.let { r -> remoteVideoTrack?.removeSink(r); r.release() }
        localRenderer = null
        remoteRenderer = null
        peerConnection?.dispose()
        peerConnection = null
        localVideoTrack = null
        remoteVideoTrack = null
        audioTrack = null
    }

    private fun startRingtone() {
        val ctx = appContext ?: return
        if (ringtone != null) return
        ringtone = runCatching {
            RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        }.getOrNull() ?: return
        runCatching { ringtone?.play() }
        ringtoneJob = scope.launch { ringtoneLoop() }
    }

    fun stopRingtone() {
        val r = ringtone
        ringtone = null
        ringtoneJob?.cancel()
        runCatching { r?.stop() }
    }

    /** Loads the ICE servers once (blocking); without a token or on failure the list stays empty. */
    fun ensureIceServers(context: Context) {
        if (iceServers.isNotEmpty()) return
        val token = Prefs(context).token?.takeIf { it.isNotBlank() } ?: return
        runCatching { runBlocking { fetchIceServers(api, token) } }
            .onSuccess { r ->
                iceServers = r.iceServers.filter { it.urls.isNotBlank() }.map {
                    PeerConnection.IceServer.builder(it.urls).setUsername(it.username ?: "").setPassword(it.credential ?: "").createIceServer()
                }
            }
            .onFailure { Log.w(TAG, "ice servers failed", it) }
    }

    /** Hands the call screen's renderers over; null leaves that side as it is. */
    fun attachRenderers(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        val egl = egl()
        local?.let { r ->
            localRenderer?.let { localVideoTrack?.removeSink(it) }
            runCatching { r.init(egl.eglBaseContext, null) }
            localRenderer = r
            localVideoTrack?.addSink(r)
        }
        remote?.let { r ->
            remoteRenderer?.let { remoteVideoTrack?.removeSink(it) }
            runCatching { r.init(egl.eglBaseContext, null) }
            remoteRenderer = r
            remoteVideoTrack?.addSink(r)
        }
    }

    fun setMicMuted(muted: Boolean) {
        _state.value = _state.value.copy(micMuted = muted)
        if (_state.value.phase == Phase.CONNECTED) audioTrack?.setEnabled(!muted)
    }

    fun toggleCamera() {
        val on = !_state.value.cameraOn
        _state.value = _state.value.copy(cameraOn = on)
        localVideoTrack?.setEnabled(on)
        capturer?.let { runCatching { if (on) it.startCapture(1280, 720, 30) else it.stopCapture() } }
    }

    /** Switches the capturing camera; before capture starts it only picks the side to start with. */
    fun switchCamera() {
        val c = capturer ?: run {
            _state.value = _state.value.copy(cameraFront = !_state.value.cameraFront)
            return
        }
        c.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                _state.value = _state.value.copy(cameraFront = isFrontCamera)
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                Log.w(TAG, "switchCamera: $errorDescription")
            }
        })
    }

    fun setSpeaker(on: Boolean) {
        _state.value = _state.value.copy(speakerOn = on)
        appContext?.let { setSpeakerphone(it, on) }
    }

    private fun setSpeakerphone(ctx: Context, on: Boolean) {
        runCatching {
            @Suppress("DEPRECATION")
            (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = on
        }
    }

    /** SdpObserver that runs the given step on success and logs failures. */
    private class SdpCallback(
        private val onCreate: (SessionDescription) -> Unit = {},
        private val onSet: () -> Unit = {},
    ) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) { sdp?.let(onCreate) }
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(error: String?) { Log.w(TAG, "sdp create failed: $error") }
        override fun onSetFailure(error: String?) { Log.w(TAG, "sdp set failed: $error") }
    }
}
