// A plain stand-in for the native WebRTC library (org.webrtc), which takes its place on a device.
// Capturers report the events a camera would, but deliver no frames.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

/** Lists a back camera ("0") and a front camera ("1"), as a typical phone does. */
class Camera2Enumerator(ctx: Context) {
    val deviceNames: Array<String> get() = arrayOf(BACK, FRONT)

    fun isFrontFacing(name: String): Boolean = name == FRONT

    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        Camera2Capturer(name, events)

    internal companion object {
        const val BACK = "0"
        const val FRONT = "1"
    }
}

interface CameraVideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(err: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(err: String)
        fun onCameraOpening(camera: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(front: Boolean)
        fun onCameraSwitchError(err: String)
    }

    fun initialize(helper: SurfaceTextureHelper?, ctx: Context, observer: CapturerObserver)
    fun startCapture(w: Int, h: Int, fps: Int)
    fun stopCapture()
    fun changeCaptureFormat(w: Int, h: Int, fps: Int)
    fun switchCamera(h: CameraVideoCapturer.CameraSwitchHandler?)
    fun dispose()
}

private class Camera2Capturer(
    @Volatile private var name: String,
    private val events: CameraVideoCapturer.CameraEventsHandler?
) : CameraVideoCapturer {
    @Volatile private var capturing = false

    override fun initialize(helper: SurfaceTextureHelper?, ctx: Context, observer: CapturerObserver) {}

    /**
     * Fires the opening and first-frame events at once, on the calling thread, and never calls the
     * observer. The library opens the camera asynchronously and reports onCapturerStarted to the
     * observer.
     */
    override fun startCapture(w: Int, h: Int, fps: Int) {
        capturing = true
        events?.onCameraOpening(name)
        events?.onFirstFrameAvailable()
    }

    override fun stopCapture() {
        if (!capturing) return
        capturing = false
        events?.onCameraClosed()
    }

    override fun changeCaptureFormat(w: Int, h: Int, fps: Int) {}

    override fun dispose() = stopCapture()

    override fun switchCamera(h: CameraVideoCapturer.CameraSwitchHandler?) {
        if (!capturing) { h?.onCameraSwitchError("switchCamera: camera is not running."); return }
        name = if (name == Camera2Enumerator.FRONT) Camera2Enumerator.BACK else Camera2Enumerator.FRONT
        h?.onCameraSwitchDone(name == Camera2Enumerator.FRONT)
    }
}

class ScreenCapturerAndroid(data: Intent, callback: MediaProjection.Callback) {
    fun initialize(helper: SurfaceTextureHelper?, ctx: Context, observer: CapturerObserver) {}
    fun startCapture(w: Int, h: Int, fps: Int) {}
    fun stopCapture() {}
    fun dispose() {}
}

class SurfaceTextureHelper private constructor() {
    companion object {
        /**
         * Always returns a helper and ignores both arguments. The library starts a thread of that
         * name and can return null.
         */
        fun create(threadName: String, ctx: EglBase.Context): SurfaceTextureHelper? = SurfaceTextureHelper()
    }

    fun dispose() {}
}
