/*
 * Stand-in for the native WebRTC engine (org.webrtc), which can't load on this host: the session
 * description, its observer and the ICE candidate as the app's signalling carries them.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints
