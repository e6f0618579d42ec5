/*
 * Stand-in for the native WebRTC engine (org.webrtc), which can't load on this host: tracks,
 * sources and streams hold only their ids, their enabled flag and their sinks; no audio or video
 * frame flows through them.
 */
package org.webrtc

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = true
    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
    open fun dispose() {}
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = linkedSetOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
    fun sinks(): List<VideoSink> = sinks.toList()
    override fun dispose() = sinks.clear()
}

/** A consumer of video frames, such as a renderer. */
interface VideoSink

/** Receives the frames a capturer produces. */
interface CapturerObserver

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() {}
}

class MediaStream(@JvmField val id: String)

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpSender(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class DataChannel
