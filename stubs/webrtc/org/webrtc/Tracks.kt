// A plain stand-in for the native WebRTC library (org.webrtc), which takes its place on a device.
// Tracks, sources and sinks: no media flows, so sinks are kept but never fed.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet

abstract class MediaStreamTrack internal constructor(private val trackId: String) {
    @Volatile internal var enabled = true

    fun id(): String = trackId

    fun setEnabled(on: Boolean): Boolean { enabled = on; return true }

    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id) {
    @Volatile internal var volume = 1.0
    private val sinks = CopyOnWriteArraySet<AudioTrackSink>()

    fun setVolume(v: Double) { volume = v }
    fun addSink(s: AudioTrackSink) { sinks += s }
    fun removeSink(s: AudioTrackSink) { sinks -= s }
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    fun addSink(s: VideoSink) { sinks += s }
    fun removeSink(s: VideoSink) { sinks -= s }
}

fun interface AudioTrackSink {
    fun onData(
        audioData: ByteBuffer, bitsPerSample: Int, sampleRate: Int,
        numberOfChannels: Int, numberOfFrames: Int, absoluteCaptureTimestampMs: Long
    )
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class AudioSource internal constructor() {
    fun dispose() {}
}

interface CapturerObserver

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}

    fun dispose() {}
}
