/*
 * Receives WebRTC peer-connection callbacks and turns them into shared CallManager state changes
 * and socket messages. ICE connection changes drive the call phase: reaching CONNECTED sets up
 * media and notifications once, failure ends an active call at once, and a disconnect ends the
 * call only if it is still CONNECTING six seconds later. Local candidates go to the peer under the
 * current callId. Each new candidate type is reported once, and all types are summarised when
 * gathering completes.
 */
package com.lanletro.messenger.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.call.CallManager.Phase
import com.lanletro.messenger.call.CallManager._state
import com.lanletro.messenger.call.CallManager.appContext
import com.lanletro.messenger.call.CallManager.audioTrack
import com.lanletro.messenger.call.CallManager.cancelConnectWatchdog
import com.lanletro.messenger.call.CallManager.iceServers
import com.lanletro.messenger.call.CallManager.remoteRenderer
import com.lanletro.messenger.call.CallManager.remoteVideoTrack
import com.lanletro.messenger.call.CallManager.scheduleReset
import com.lanletro.messenger.call.CallManager.sendCandidate
import com.lanletro.messenger.call.CallManager.stopRingtone
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

class PeerConnectionObserver : PeerConnection.Observer {
    /**
     * Candidate types seen so far, in first-seen order. A true result from add gates the one-time
     * per-type diagnostic, and the joined set forms the gather summary; for example, host then
     * srflx gives gather-host/srflx.
     */
    private val diagTypes = linkedSetOf<String>()
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        Log.d("CallManager", "iceConnection: $state")
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                // Both CONNECTED and COMPLETED can arrive for one call, so this guard makes the
                // watchdog cancel, the connectedAt stamp and the notifications run only once.
                if (_state.value.phase != Phase.CONNECTED) {
                    cancelConnectWatchdog()
                    _state.value = _state.value.copy(phase = Phase.CONNECTED, connectedAt = System.currentTimeMillis())
                    // Audio is enabled only when the user has not muted, so a mute set before
                    // connecting is kept.
                    if (!_state.value.micMuted) { kotlin.runCatching { audioTrack?.setEnabled(true) } }
                    TelecomIntegration.notifyActive()
                    stopRingtone()
                    appContext?.let { CallNotifier.showActive(it, _state.value.peerName) }
                    AppContainer.socket.callDiag(_state.value.callId, "ice-connected")
                }
            }
            PeerConnection.IceConnectionState.FAILED -> {
                val failedCallId = _state.value.callId
                // Only end an active call — if the call was already ended
                // (phase ENDED) no second callEnd is sent for the same callId.
                val phase = _state.value.phase
                val active = phase == Phase.OUTGOING_RINGING || phase == Phase.CONNECTING || phase == Phase.CONNECTED
                if (active) {
                    AppContainer.socket.callDiag(failedCallId, "ice-failed")
                    failedCallId?.let { AppContainer.socket.callEnd(it) }
                    cancelConnectWatchdog()
                    _state.value = _state.value.copy(phase = Phase.ENDED, endReason = "ice_failed")
                    scheduleReset()
                }
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                // Give it a few seconds before declaring the call dead — then only
                // if we're still on THIS call (never end by id after a new call started).
                val disconnectedCallId = _state.value.callId
                // disconnectedCallId is the call at disconnect time. After 6000 ms the call is
                // ended only if that same call is still CONNECTING, so a call that reached
                // CONNECTED, ended or was replaced is left alone.
                Handler(Looper.getMainLooper()).postDelayed({
                    val s = _state.value
                    if (s.callId == disconnectedCallId && s.phase == Phase.CONNECTING && disconnectedCallId != null) {
                        AppContainer.socket.callDiag(disconnectedCallId, "ice-disconnected")
                        AppContainer.socket.callEnd(disconnectedCallId)
                        _state.value = s.copy(phase = Phase.ENDED, endReason = "ice_disconnected")
                        scheduleReset()
                    }
                }, 6000)
            }
            else -> {}
        }
    }
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        if (state == PeerConnection.IceGatheringState.COMPLETE) {
            AppContainer.socket.callDiag(_state.value.callId, "gather-" + diagTypes.joinToString("/"))
        }
    }
    override fun onIceCandidate(c: IceCandidate) {
        try {
            // Takes the type after "typ" and the address:port fields from the SDP line, using ?
            // when a pattern does not match. Errors here are swallowed, so the candidate is still
            // sent below.
            val candidateType = Regex("""typ (\w+)""").find(c.sdp)?.groupValues?.get(1) ?: "?"
            val candidateAddress = Regex("""candidate:\S+ \d+ \S+ \d+ (\S+) (\d+)""").find(c.sdp)?.let { "${it.groupValues[1]}:${it.groupValues[2]}" } ?: "?"
            if (diagTypes.add(candidateType)) AppContainer.socket.callDiag(_state.value.callId, "cand-$candidateType", "ihs=${iceServers.size} $candidateAddress")
        } catch (_: Throwable) {}
        // Candidates that arrive while no callId is set are dropped.
        _state.value.callId?.let { sendCandidate(it, c) }
    }
    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
    override fun onAddStream(s: MediaStream?) {}
    override fun onRemoveStream(s: MediaStream?) {}
    override fun onDataChannel(dc: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
    // Attach any remote video track to the remote renderer.
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        val track = receiver?.track()
        if (track is VideoTrack) {
            remoteVideoTrack = track
            remoteRenderer?.let { r -> runCatching { track.addSink(r) }.onFailure { Log.w("CallManager", "remote addSink failed", it) } }
        }
    }
}
