// A plain stand-in for the native WebRTC library (org.webrtc.audio), which takes its place on a
// device. It holds only what the app calls; there is no microphone behind it.
package org.webrtc.audio

import android.content.Context
import android.media.AudioFormat

interface AudioDeviceModule

/**
 * While recording (a connection sends an audio track) it hands 10 ms of 48 kHz mono int16
 * silence to the samples callback every 10 ms, as the library hands over the microphone.
 */
class JavaAudioDeviceModule private constructor(
    private val samplesReady: SamplesReadyCallback?
) : AudioDeviceModule {

    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    class AudioSamples(
        internal val audioFormat: Int,
        val channelCount: Int,
        val sampleRate: Int,
        val data: ByteArray
    )

    class Builder internal constructor() {
        private var samplesReady: SamplesReadyCallback? = null

        fun setUseHardwareAcousticEchoCanceler(b: Boolean): Builder = this
        fun setUseHardwareNoiseSuppressor(b: Boolean): Builder = this
        fun setSamplesReadyCallback(cb: SamplesReadyCallback): Builder { samplesReady = cb; return this }
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule(samplesReady)
    }

    companion object {
        fun builder(ctx: Context): Builder = Builder()

        private const val RATE = 48_000
        private const val CHUNK_MS = 10
    }

    private var recorder: Thread? = null

    @Synchronized
    internal fun setRecording(on: Boolean) {
        if (on == (recorder != null)) return
        if (!on) { recorder?.interrupt(); recorder = null; return }
        val cb = samplesReady
        recorder = Thread {
            val bytes = RATE * CHUNK_MS / 1000 * 2
            try {
                while (!Thread.currentThread().isInterrupted) {
                    cb?.onWebRtcAudioRecordSamplesReady(
                        AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, RATE, ByteArray(bytes))
                    )
                    Thread.sleep(CHUNK_MS.toLong())
                }
            } catch (_: InterruptedException) {}
        }.apply { isDaemon = true; name = "AudioRecordJavaThread"; start() }
    }
}
