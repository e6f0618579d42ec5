/*
 * Stand-in for the native WebRTC engine (org.webrtc, libwebrtc), which can't load on this host: no
 * media device, codec or network transport runs here. A PeerConnection only keeps its tracks and the
 * two session descriptions; offers and answers travel through the app's own signalling, and the
 * connection reports CONNECTED to its Observer once both the local and the remote description are
 * set. Setting the local description gathers one host candidate; a remote description that
 * announces a track (an m= section with a=msid) adds a matching remote track through onAddTrack.
 */
package org.webrtc

import java.net.InetAddress
import kotlin.random.Random

class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>?)
        fun onAddStream(s: MediaStream?)
        fun onRemoveStream(s: MediaStream?)
        fun onDataChannel(dc: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(v: String) = apply { username = v }
            fun setPassword(v: String) = apply { password = v }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(url: String) = Builder(listOf(url))
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    private val senders = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var iceState = IceConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        senders += track to streamIds
        return RtpSender(track)
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, describe()))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (remote?.type != SessionDescription.Type.OFFER) sdpObserver.onCreateFailure("no remote offer")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, describe()))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        if (iceState == IceConnectionState.CLOSED) return sdpObserver.onSetFailure("closed")
        local = sdp
        sdpObserver.onSetSuccess()
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val host = InetAddress.getLoopbackAddress().hostAddress
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 $host ${Random.nextInt(40000, 60000)} typ host"))
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        if (iceState == IceConnectionState.CLOSED) return sdpObserver.onSetFailure("closed")
        remote = sdp
        // Each announced track becomes a remote track, as the engine reports it before success.
        for (section in sdp.description.split("m=").drop(1)) {
            val msid = Regex("""a=msid:(\S+) (\S+)""").find(section) ?: continue
            val kind = section.substringBefore(' ')
            val track = if (kind == "video") VideoTrack(msid.groupValues[2]) else AudioTrack(msid.groupValues[2])
            observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream(msid.groupValues[1])))
        }
        sdpObserver.onSetSuccess()
        connectIfReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null) return false
        remoteCandidates += candidate
        return true
    }

    fun close() {
        if (iceState == IceConnectionState.CLOSED) return
        iceState = IceConnectionState.CLOSED
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
    }

    fun dispose() = close()

    private fun connectIfReady() {
        if (local == null || remote == null || iceState != IceConnectionState.NEW) return
        iceState = IceConnectionState.CHECKING
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        iceState = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    // One m= section per local track, carrying its stream and track ids.
    private fun describe(): String = buildString {
        append("v=0\r\no=- ${Random.nextLong(1, Long.MAX_VALUE)} 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n")
        senders.forEachIndexed { i, (track, streams) ->
            append("m=${track.kind()} 9 UDP/TLS/RTP/SAVPF ${if (track.kind() == "video") 96 else 111}\r\n")
            append("a=mid:$i\r\na=sendrecv\r\na=msid:${streams.firstOrNull() ?: "-"} ${track.id()}\r\n")
        }
    }
}
