// A plain stand-in for the native WebRTC library (org.webrtc), which takes its place on a device.
// It holds only what the app calls; no media flows.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/** Process-wide GL context holder; here an opaque token with no GL behind it. */
interface EglBase {
    interface Context

    val eglBaseContext: EglBase.Context

    companion object {
        fun create(): EglBase = PlainEglBase()
    }
}

private class PlainEglBase : EglBase {
    override val eglBaseContext: EglBase.Context = object : EglBase.Context {}
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    ctx: EglBase.Context,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(ctx: EglBase.Context) : VideoDecoderFactory

class PeerConnectionFactory internal constructor(private val adm: AudioDeviceModule?) {

    class InitializationOptions internal constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            fun builder(ctx: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var adm: AudioDeviceModule? = null

        fun setAudioDeviceModule(adm: AudioDeviceModule): Builder { this.adm = adm; return this }
        fun setVideoEncoderFactory(f: VideoEncoderFactory): Builder = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            // As in the library, initialize() must come first.
            check(initialized) {
                "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory."
            }
            return PeerConnectionFactory(adm)
        }
    }

    companion object {
        @Volatile private var initialized = false

        fun initialize(options: InitializationOptions) { initialized = true }
        fun builder(): Builder = Builder()
    }

    private val open = ArrayList<PeerConnection>()

    fun createPeerConnection(rtc: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        val pc = PeerConnection(this, observer)
        synchronized(open) { open += pc }
        return pc
    }

    fun createAudioSource(c: MediaConstraints): AudioSource = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack = VideoTrack(id)

    /** The audio device module records while any open connection sends an audio track. */
    internal fun audioSendersChanged(closed: PeerConnection? = null) {
        val record = synchronized(open) {
            if (closed != null) open.remove(closed)
            open.toList()
        }.any { it.sendsAudio() }
        (adm as? JavaAudioDeviceModule)?.setRecording(record)
    }
}
