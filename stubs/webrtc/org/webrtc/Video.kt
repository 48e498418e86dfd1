// A plain stand-in for the native WebRTC library (org.webrtc), which takes its place on a device.
// Frames, the I420 -> NV12 copy and the renderer view; the renderer draws nothing.
package org.webrtc

import android.content.Context
import android.view.SurfaceView
import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun cropAndScale(
            cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int
        ): Buffer
        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}

object YuvHelper {
    /** Planar I420 to NV12 (Y plane, then interleaved U/V), tightly packed into [dst] from 0. */
    fun I420ToNV12(
        srcY: ByteBuffer, srcStrideY: Int, srcU: ByteBuffer, srcStrideU: Int,
        srcV: ByteBuffer, srcStrideV: Int, dst: ByteBuffer, width: Int, height: Int
    ) {
        val chromaW = (width + 1) / 2
        val chromaH = (height + 1) / 2
        val uvBase = width * height
        require(dst.capacity() >= uvBase + chromaW * chromaH * 2) { "NV12 buffer is too small" }
        for (row in 0 until height) for (col in 0 until width)
            dst.put(row * width + col, srcY.get(row * srcStrideY + col))
        for (row in 0 until chromaH) for (col in 0 until chromaW) {
            val at = uvBase + row * chromaW * 2 + col * 2
            dst.put(at, srcU.get(row * srcStrideU + col))
            dst.put(at + 1, srcV.get(row * srcStrideV + col))
        }
    }
}

class RendererCommon private constructor() {
    interface RendererEvents
}

class SurfaceViewRenderer(ctx: Context) : SurfaceView(ctx), VideoSink {
    fun init(sharedContext: EglBase.Context, events: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun release() {}
    override fun onFrame(frame: VideoFrame) {}
}
