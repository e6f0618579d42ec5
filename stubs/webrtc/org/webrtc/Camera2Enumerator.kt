/*
 * Stand-in for the native WebRTC engine (org.webrtc), which can't load on this host: cameras are
 * listed through android.hardware.camera2's CameraManager (so the host's camera service decides
 * which exist and which face front), and a capturer only keeps its camera and whether it captures;
 * no frame is produced.
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class Camera2Enumerator(private val context: Context) {
    private val manager get() = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    val deviceNames: Array<String> get() = runCatching { manager?.cameraIdList }.getOrNull() ?: emptyArray()

    fun isFrontFacing(deviceName: String): Boolean = runCatching {
        manager?.getCameraCharacteristics(deviceName)?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    }.getOrDefault(false)

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        Camera2Capturer(this, deviceName)
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
}

class Camera2Capturer(private val enumerator: Camera2Enumerator, private var deviceName: String) : CameraVideoCapturer {
    var capturing = false
        private set

    override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver?) {}
    override fun startCapture(width: Int, height: Int, framerate: Int) { capturing = true }
    override fun stopCapture() { capturing = false }
    override fun dispose() { capturing = false }

    // Moves to the next camera in the enumerator's order, as the engine does.
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        val names = enumerator.deviceNames
        if (names.size < 2) return switchEventsHandler?.onCameraSwitchError("No camera to switch to.") ?: Unit
        deviceName = names[(names.indexOf(deviceName) + 1) % names.size]
        switchEventsHandler?.onCameraSwitchDone(enumerator.isFrontFacing(deviceName))
    }
}
