package com.mibevan.board

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import org.webrtc.VideoSink
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Clip export: per-source PCM ring buffers -> AAC track, plus an H.264 video track encoded from
 * frames tapped off a VideoSink, muxed into one MP4.
 */
class ClipEngine {

    /** Simple 16-bit PCM ring that knows its wall-clock anchored window. */
    class PcmRing {
        val buf = ShortArray(RATE * RING_SECONDS)
        @Volatile var written = 0L          // total samples ever written (monotonic)
        @Volatile var baseMs: Long = -1L    // wall-clock of the first sample
        @Synchronized fun push(s: ShortArray, n: Int) {
            if (baseMs < 0) baseMs = SystemClock.elapsedRealtime()
            // written is a Long, so the index wraps through the ring without overflowing.
            for (i in 0 until n) { buf[((written++) % buf.size).toInt()] = s[i] }
        }
        /** copy of PCM from wall time [fromMs,toMs] still in buffer */
        @Synchronized fun read(fromMs: Long, toMs: Long): ShortArray {
            if (baseMs < 0 || written == 0L) return ShortArray(0)
            // Start is clamped to the oldest sample still held (written minus 2,160,000, since 45
            // s at 48 kHz) and to 0, so overwritten audio is never read. Example: 10 s before now
            // with 60 s written gives sample 2,400,000.
            val start = (((fromMs - baseMs) * RATE / 1000).coerceAtLeast(written - buf.size)).coerceAtLeast(0)
            val end = (((toMs - baseMs) * RATE / 1000).coerceAtMost(written)).coerceAtLeast(start)
            val out = ShortArray((end - start).toInt())
            for (i in out.indices) out[i] = buf[(((start + i) % buf.size)).toInt()]
            return out
        }
        /**
         * This assumes samples arrived contiguously at RATE since baseMs. Example: 96,000 written
         * means baseMs + 2000.
         */
        fun endMs() = if (baseMs < 0) 0L else baseMs + written * 1000 / RATE
    }

    private val rings = ConcurrentHashMap<String, PcmRing>()
    fun ring(id: String) = rings.getOrPut(id) { PcmRing() }
    fun dropRing(id: String) { rings.remove(id) }

    /** does any source hold a meaningful amount of audio */
    fun hasAudio() = rings.values.any { it.written > RATE / 2 } // > 0.5 s of data

    /** feed an int16 interleaved PCM chunk into a source's ring */
    fun pushPcm(sourceId: String, data: ByteArray, rate: Int, channels: Int) {
        if (data.size < 2) return
        val samples = data.size / 2                 // interleaved int16 values in this chunk
        val ch = channels.coerceAtLeast(1)
        val frames = samples / ch
        if (frames <= 0) return
        // downmix interleaved int16 -> mono at source rate
        val mono = ShortArray(frames)
        var p = 0
        for (f in 0 until frames) {
            var sum = 0
            // Little-endian int16: the low byte is masked, and the high byte keeps its sign
            // through toInt() before shl 8. Channels are summed in an Int so they cannot overflow.
            for (c in 0 until ch) { sum += (data[p].toInt() and 0xFF) or (data[p + 1].toInt() shl 8); p += 2 }
            mono[f] = (sum / ch).toShort()
        }
        if (rate == RATE) { ring(sourceId).push(mono, frames); return }
        // linear resample to 48k
        val dstLen = (frames.toLong() * RATE / rate).toInt()
        val out = ShortArray(dstLen)
        for (i in 0 until dstLen) {
            val src = i.toDouble() * rate / RATE
            // Indices are clamped so the last outputs reuse the final input sample instead of
            // reading past it.
            val i0 = src.toInt().coerceIn(0, frames - 1)
            val i1 = (i0 + 1).coerceAtMost(frames - 1)
            val fr = (src - i0).toFloat()
            out[i] = (mono[i0] * (1 - fr) + mono[i1] * fr).toInt().toShort()
        }
        ring(sourceId).push(out, dstLen)
    }

    /** feed a ByteBuffer (int16 interleaved) holding `frames` frames */
    fun pushPcmBuffer(sourceId: String, buffer: java.nio.ByteBuffer, rate: Int, channels: Int, frames: Int) {
        // The copy always starts at position 0. The duplicate leaves the caller's position
        // untouched, and bytes beyond the buffer's limit stay zero (silence).
        val b = ByteArray(frames * 2 * channels.coerceAtLeast(1))
        val d = buffer.duplicate()
        d.position(0)
        d.get(b, 0, minOf(b.size, d.remaining()))
        pushPcm(sourceId, b, rate, channels)
    }

    /**
     * Encode the last `seconds` of PCM + tapped video into MP4. Returns the file or null.
     */
    fun exportMp4(outFile: File, seconds: Int = 30): File? {
        val nowMs = SystemClock.elapsedRealtime()
        val durMs = seconds * 1000L
        val fromMs = nowMs - durMs

        // gather video (already H.264)
        val vWin = if (videoTap.hasVideo()) videoTap.window(fromMs, nowMs) else emptyList()
        // align to the actual window we have (video may start later)
        val start = vWin.firstOrNull()?.ptsMs ?: fromMs
        val realDurMs = nowMs - start
        if (realDurMs <= 0) return null

        // mix PCM of all sources into this window, aligned to its end
        val n = (RATE * realDurMs / 1000).toInt()
        val mix = IntArray(n)
        var anyAudio = false
        for (r in rings.values) {
            val part = r.read(start, nowMs)
            if (part.isNotEmpty()) {
                anyAudio = true
                // Each source is right-aligned so its last sample lands at the end of the mix; a
                // part longer than n loses its front to the range check.
                val off = n - part.size
                for (i in part.indices) { val j = off + i; if (j in 0 until n) mix[j] += part[i] }
            }
        }
        // Nothing audible and nothing on screen = nothing to play.
        if (vWin.isEmpty() && !anyAudio) return null

        // Sums were kept in an Int so several sources can add up; they are clipped back to the
        // int16 range here.
        val pcm = ShortArray(n) { mix[it].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort() }

        // encode AAC
        val aacSamples = if (anyAudio) encodeAac(pcm) else emptyList()

        val muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var vIdx = -1; var aIdx = -1
        val ok = try {
            if (vWin.isNotEmpty() && videoTap.outFormat != null) vIdx = muxer.addTrack(videoTap.outFormat!!)
            // aacFormat is set only when encodeAac sees INFO_OUTPUT_FORMAT_CHANGED. If it is still
            // null, the throw is caught below and the export returns null.
            if (aacSamples.isNotEmpty()) aIdx = muxer.addTrack(aacFormat!!)
            // Every addTrack must run before start.
            muxer.start()
            val info = MediaCodec.BufferInfo()
            if (vIdx >= 0) {
                for (s in vWin) {
                    info.offset = 0; info.size = s.data.size
                    // Video pts are rebased so the first frame of the window is 0. Audio pts
                    // already start at 0 because pcm begins at start.
                    info.presentationTimeUs = (s.ptsMs - start) * 1000L
                    info.flags = if (s.key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    muxer.writeSampleData(vIdx, ByteBuffer.wrap(s.data), info)
                }
            }
            if (aIdx >= 0) {
                for (s in aacSamples) {
                    info.offset = 0; info.size = s.data.size
                    info.presentationTimeUs = s.ptsMs * 1000L
                    info.flags = 0
                    muxer.writeSampleData(aIdx, ByteBuffer.wrap(s.data), info)
                }
            }
            true
        } catch (e: Exception) {
            false
        } finally {
            // stop throws if the muxer never started; it is swallowed so release still runs.
            try { muxer.stop() } catch (e: Exception) {}
            try { muxer.release() } catch (e: Exception) {}
        }
        // An empty file is treated as a failure too.
        return if (ok && outFile.length() > 0) outFile else null
    }

    // ---- AAC encode via MediaCodec ----
    private var aacFormat: MediaFormat? = null

    private data class AacSample(val data: ByteArray, val ptsMs: Long)

    private fun encodeAac(pcm: ShortArray): List<AacSample> {
        val out = ArrayList<AacSample>()
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 64000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (e: Exception) {
            runCatching { codec.stop(); codec.release() }
            return out
        }
        val info = MediaCodec.BufferInfo()
        var sampleIdx = 0
        var inputDone = false
        var guard = 0
        /**
         * 2048 samples is 4096 bytes, within KEY_MAX_INPUT_SIZE. Example pts: sampleIdx 2048 gives
         * 42,666 µs.
         */
        val chunk = 2048
        try {
        // The guard caps the loop at 10000 iterations, each waiting up to 10 ms for input and 10
        // ms for output, so a stalled codec cannot spin forever.
        while (guard++ < 10000) {
            if (!inputDone) {
                val ib = codec.dequeueInputBuffer(10_000)
                if (ib >= 0) {
                    val buf = codec.getInputBuffer(ib)!!
                    buf.clear()
                    val n = minOf(chunk, pcm.size - sampleIdx)
                    if (n <= 0) {
                        // Once all PCM is queued, an empty END_OF_STREAM buffer tells the encoder
                        // to flush.
                        codec.queueInputBuffer(ib, 0, 0, sampleIdx * 1_000_000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        // raw PCM input to MediaCodec is expected in native byte order
                        val bb = ByteBuffer.allocate(n * 2).order(ByteOrder.nativeOrder())
                        for (i in 0 until n) bb.putShort(pcm[sampleIdx + i])
                        bb.flip(); buf.put(bb)
                        codec.queueInputBuffer(ib, 0, n * 2, sampleIdx * 1_000_000L / RATE, 0)
                        sampleIdx += n
                    }
                }
            }
            val ob = codec.dequeueOutputBuffer(info, 10_000)
            if (ob == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                aacFormat = codec.outputFormat
            } else if (ob >= 0) {
                val outBuf = codec.getOutputBuffer(ob)
                // Codec-config buffers are skipped; the muxer gets them through aacFormat.
                if (outBuf != null && info.size > 0 &&
                    info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val arr = ByteArray(info.size)
                    outBuf.position(info.offset); outBuf.limit(info.offset + info.size); outBuf.get(arr)
                    out.add(AacSample(arr, info.presentationTimeUs / 1000))
                }
                codec.releaseOutputBuffer(ob, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            } else if (ob == MediaCodec.INFO_TRY_AGAIN_LATER && inputDone && sampleIdx >= pcm.size) break
        }
        } catch (e: Exception) {
            // codec error mid-encode: keep whatever was encoded so far
        } finally {
            runCatching { codec.stop(); codec.release() }
        }
        return out
    }

    // ---- video tap: WebRTC frames -> H.264 samples ----
    data class EncSample(val data: ByteArray, val ptsMs: Long, val key: Boolean)

    /**
     * VideoSink that converts each delivered frame to I420, feeds it as NV12 into an H.264
     * encoder and keeps the last ~42 s of encoded samples.
     */
    inner class VideoTap : VideoSink {
        private var codec: MediaCodec? = null
        var outFormat: MediaFormat? = null
        var width = 0; var height = 0
        private var drainThread: Thread? = null
        @Volatile private var running = false

        val samples = ArrayDeque<EncSample>()
        @Volatile var tapStartMs = 0L

        fun start() {
            // Restarting tears down any previous encoder and clears samples. The encoder is
            // created lazily by the next frame.
            stop()
            tapStartMs = SystemClock.elapsedRealtime()
            running = true
        }

        private fun initEncoder(w: Int, h: Int) {
            width = w; height = h
            // The encoder size is fixed by the first frame; later frames are scaled to it.
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, 2_800_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                // A key frame every second keeps the trimming and window() cuts close to the
                // requested times.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // Buffer (NV12) input mode - no GL context needed.
            // KEY_COLOR_FORMAT is already set above to match the I420ToNV12 conversion in onFrame.
            c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()
            codec = c
            format = fmt
            drainThread = Thread { drainLoop() }.apply { isDaemon = true; start() }
        }

        private var format: MediaFormat? = null   // configured encoder input format

        // output format comes as an INFO_OUTPUT_FORMAT_CHANGED event -> needed by the muxer
        private fun drainLoop() {
            val info = MediaCodec.BufferInfo()
            while (running) {
                val c = codec ?: break
                try {
                    val ob = c.dequeueOutputBuffer(info, 30000)
                    if (ob == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outFormat = c.outputFormat
                        continue
                    }
                    if (ob >= 0) {
                        val buf = c.getOutputBuffer(ob)
                        if (buf != null && info.size > 0) {
                            val arr = ByteArray(info.size)
                            buf.position(info.offset); buf.limit(info.offset + info.size); buf.get(arr)
                            val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                            val codecCfg = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                            if (!codecCfg) {
                                synchronized(samples) {
                                    // ptsMs here is relative to tapStartMs, because onFrame builds
                                    // pts from elapsed time since tapStartMs.
                                    samples.addLast(EncSample(arr, info.presentationTimeUs / 1000, key))
                                    // keep ~42 s; trim from the front up to the next key frame
                                    while (samples.size > 2 && samples.last().ptsMs - samples.first().ptsMs > 42_000)
                                        { samples.removeFirst(); while (samples.isNotEmpty() && !samples.first().key) samples.removeFirst() ; if (samples.size <= 2) break }
                                }
                            }
                        }
                        c.releaseOutputBuffer(ob, false)
                    }
                } catch (e: Exception) { break }
            }
        }

        override fun onFrame(frame: org.webrtc.VideoFrame) {
            if (!running) return
            val buf = frame.buffer
            // Convert the (possibly texture) frame to a CPU I420 buffer, then push it into
            // the encoder's input buffer as NV12. No GL context needed.
            val src = try { buf.toI420() } catch (e: Exception) { null } ?: return
            var work: org.webrtc.VideoFrame.I420Buffer? = null
            try {
                // Cap to <=1280 wide (height kept even when scaled) for the H.264 track only.
                val tw = if (src.width > 1280) 1280 else src.width
                // Height is scaled in proportion and rounded down to even, since NV12 chroma
                // covers 2x2 pixels. Example: 1920x1080 becomes 1280x720.
                val th = if (src.width > 1280) (src.height * 1280 / src.width / 2 * 2).coerceAtLeast(2) else src.height
                var i420: org.webrtc.VideoFrame.I420Buffer = src
                // The first frame fixes the encoder size; frames of another size are then scaled
                // to it.
                if (codec == null) initEncoder(tw, th)
                if (i420.width != width || i420.height != height) {
                    work = src.cropAndScale(0, 0, src.width, src.height, width, height) as? org.webrtc.VideoFrame.I420Buffer
                    if (work != null) i420 = work
                } else if (tw != i420.width || th != i420.height) {
                    work = src.cropAndScale(0, 0, src.width, src.height, tw, th) as? org.webrtc.VideoFrame.I420Buffer
                    if (work != null) i420 = work
                }
                val cdc = codec ?: return
                // Timeout 0 means no wait: if no input buffer is free, the frame is dropped rather
                // than stalling the caller.
                val idx = cdc.dequeueInputBuffer(0)
                if (idx >= 0) {
                    val ib = cdc.getInputBuffer(idx)
                    if (ib != null) {
                        ib.clear()
                        // NV12 size is w*h*3/2; for example, 1280x720 needs 1,382,400 bytes.
                        // Frames that do not fit the input buffer are skipped.
                        val need = i420.width * i420.height * 3 / 2
                        if (ib.capacity() >= need) {
                            // I420 (Y,U,V planar) -> NV12 (Y + interleaved UV)
                            org.webrtc.YuvHelper.I420ToNV12(
                                i420.dataY, i420.strideY, i420.dataU, i420.strideU,
                                i420.dataV, i420.strideV, ib, i420.width, i420.height)
                            val pts = (SystemClock.elapsedRealtime() - tapStartMs) * 1000   // µs
                            cdc.queueInputBuffer(idx, 0, need, pts, 0)
                        }
                    }
                }
            } catch (e: Exception) {
                // frame/encode error - drop the frame, keep the tap alive
            } finally { work?.release(); src.release() }
        }

        fun hasVideo() = synchronized(samples) { samples.any { it.key } }
        /**
         * Stored pts are made absolute by adding tapStartMs, and samples after toMs are dropped.
         * The list starts at the last key frame at or before fromMs so it decodes cleanly; if
         * there is none, it starts at the first key frame; with no key frame it is empty.
         */
        fun window(fromMs: Long, toMs: Long): List<EncSample> = synchronized(samples) { samples.map { it.copy(ptsMs = tapStartMs + it.ptsMs) }.filter { it.ptsMs <= toMs }.let { list ->
            val keyIdx = list.indexOfLast { it.key && it.ptsMs <= fromMs }
            if (keyIdx < 0) list.indexOfFirst { it.key }.let { if (it < 0) emptyList() else list.subList(it, list.size) } else list.subList(keyIdx, list.size)
        } }

        fun stop() {
            running = false
            // The drain loop waits at most 30 ms per dequeue, so it normally sees running=false
            // within the 300 ms join.
            runCatching { drainThread?.join(300) }
            drainThread = null
            // The codec is released after the drain thread has stopped using it.
            runCatching { codec?.stop(); codec?.release() }
            codec = null
            synchronized(samples) { samples.clear() }
            outFormat = null
        }
    }
    val videoTap = VideoTap()


    companion object { const val RATE = 48_000; const val RING_SECONDS = 45 }
}
