/*
 * Stand-in for the native WebRTC engine (org.webrtc), which can't load on this host: no EGL
 * context is made and nothing is drawn. SurfaceViewRenderer is a plain SurfaceView that remembers
 * whether it was initialised and mirrored.
 */
package org.webrtc

import android.view.SurfaceView

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()
    fun release() {}

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}

open class SurfaceViewRenderer(context: android.content.Context) : SurfaceView(context), VideoSink {
    var initialized = false
        private set
    var mirrored = false
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) { initialized = true }
    fun setMirror(mirror: Boolean) { mirrored = mirror }
    fun release() { initialized = false }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}
