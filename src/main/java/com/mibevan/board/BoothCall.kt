package com.mibevan.board

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The booth call session. Holds ONE PeerConnection to the SFU. Your mic,
 *  camera and screen share are pushed as tracks (the share as simulcast);
 *  other users' tracks are PULLED on demand and attached to views, with
 *  per-stream volume via AudioTrack.setVolume, a per-session Opus fmtp munge
 *  for music mode, and callout speaker ducking driven by WebRTC stats. */
class BoothCall(
    val act: MainActivity,
    val boothId: String,
    val myUserId: String
) {
    private val base get() = "/booths/$boothId/calls"

    // ----- WebRTC core (one process-wide factory/EGL) -------------------------
    companion object {
        lateinit var eglBase: EglBase
        lateinit var factory: PeerConnectionFactory
        @Volatile private var coreInit = false

        /** Non-null while a booth call is live; receives the mic PCM from the
         *  audio device module. */
        @Volatile var activeClip: ClipEngine? = null

        fun ensureCore(ctx: Context) {
            if (coreInit) return
            synchronized(this) {
                // Double-checked init: coreInit is volatile and written last, so a thread that
                // sees true also sees eglBase and factory assigned.
                if (coreInit) return
                eglBase = EglBase.create()
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                        .createInitializationOptions()
                )
                // There is one audio device module per process. The mic callback reads activeClip
                // on every buffer, so samples are dropped while no call holds the slot.
                val adm = JavaAudioDeviceModule.builder(ctx.applicationContext)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .setSamplesReadyCallback { samples ->
                        activeClip?.pushPcm(
                            "mic", samples.data, samples.sampleRate, samples.channelCount
                        )
                    }
                    .createAudioDeviceModule()
                factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
                    .createPeerConnectionFactory()
                coreInit = true
            }
        }
    }

    // ----- state published to the UI callbacks (always on the MAIN thread) ----
    @Volatile var connected = false          // set once the call reports "live"
    @Volatile var sessionId: String? = null
    @Volatile var micPublished = false
    @Volatile var cameraOn = false
    @Volatile var sharing = false
    @Volatile var musicMode = false
    @Volatile var myCallout = false          // announced as "callout" in my presence payload
    /** userId of the share currently feeding the clip video tap (null = none). */
    @Volatile var stageShareUser: String? = null

    var onConn: ((state: String) -> Unit)? = null
    /** Local media flags / sharing changed → presence should be re-announced. */
    var onAnnounceNeeded: (() -> Unit)? = null
    /** A remote track arrived/closed → UI may (re)attach renderers. */
    var onTracksChanged: (() -> Unit)? = null
    /** Mic level (0..1) per speaking userId — my own key is myUserId. */
    var onLevels: ((Map<String, Float>) -> Unit)? = null
    /** Received-stream dimensions line, e.g. "1080p30". */
    var onShareInfo: ((String) -> Unit)? = null

    /** Clip engine fed with mic PCM, remote audio and the staged share video. */
    val clip = ClipEngine()

    /**
     * All SDP, HTTP and capturer work is serialized on this one thread; the blocking waits happen
     * here, not on main.
     */
    private val bg = Executors.newSingleThreadExecutor { r ->
        Thread(r, "booth-rtc").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var pc: PeerConnection? = null

    // ----- local media --------------------------------------------------------
    /** trackName → pushed RTP sender (for simulcast layer steps, close, music mode). */
    private val senders = ConcurrentHashMap<String, RtpSender>()
    /** pending remote SFU mid → owner userId + kind, filled when tracks/new answers. */
    private val pendingMids = ConcurrentHashMap<String, Pair<String, String>>() // mid → (uid, kind)
    /** remote audio track id → userId, for audio level stats. */
    private val trackOwner = ConcurrentHashMap<String, String>()
    /** My own published mic track id (level stats for my own row). */
    private var myMicTrackId: String? = null

    private var micSource: AudioSource? = null
    private var micTrack: AudioTrack? = null
    private var camCapturer: CameraVideoCapturer? = null
    private var camSource: VideoSource? = null
    private var camTrack: VideoTrack? = null
    private var camHelper: SurfaceTextureHelper? = null
    private var shareCapturer: ScreenCapturerAndroid? = null
    private var shareSource: VideoSource? = null
    private var shareTrack: VideoTrack? = null
    private var shareHelper: SurfaceTextureHelper? = null
    /** The user wants the mic open. */
    @Volatile private var micWanted = true
    /** PTT mode is on: the mic is open only while held. */
    @Volatile private var pttModeOn = false
    /** PTT is actively held. */
    @Volatile private var pttHeldNow = false
    /** Local deafen — incoming audio disabled, mic gated. */
    @Volatile private var deafenedNow = false
    @Volatile var camFront = true
    // camera already dropped to 360p after uplink loss or heat
    @Volatile private var camLow = false
    // Set once the capturer delivers its first frame. A switch requested before
    // that is queued (camSwitchPending) and performed from onFirstFrameAvailable
    // on the bg executor, so no locking is needed.
    @Volatile private var camCaptureReady = false
    @Volatile private var camSwitchPending = false
    // thermal share step: 0 all layers · 1 drop f · 2 drop f+h
    @Volatile private var shareStep = 0
    @Volatile private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

    // ----- remote parties -----------------------------------------------------
    class Party(val userId: String) {
        @Volatile var sessionId = ""
        @Volatile var audioTrack: AudioTrack? = null
        @Volatile var audioMid: String? = null
        @Volatile var camTrack: VideoTrack? = null
        @Volatile var camMid: String? = null
        @Volatile var shareTrack: VideoTrack? = null
        @Volatile var shareMid: String? = null
        @Volatile var shareRid: String? = null   // current preferred layer
        @Volatile var callout = false            // last seen presence calls.callout
        @Volatile var pulling = false
        var audioSink: AudioTrackSink? = null    // clip sink (detach on close)
    }
    val parties = ConcurrentHashMap<String, Party>()
    /** Desired share rid when pulling fresh ("h" by default). */
    @Volatile var shareRidWanted = "h"

    /** Per-user playback volume as a factor (0–200% → 0.0–2.0), seeded from
     *  Session. */
    private val userVolumes = ConcurrentHashMap<String, Double>()
    fun userVolume(uid: String): Double =
        userVolumes[uid] ?: (Session.volFor(uid) / 100.0).also { userVolumes[uid] = it }
    /** Apply + persist immediately. */
    fun setUserVolume(uid: String, pct: Int) {
        // Clamped: 250 gives 2.0 and -10 gives 0.0.
        val v = pct.coerceIn(0, 200) / 100.0
        userVolumes[uid] = v
        Session.setVol(uid, pct)
        parties[uid]?.let { party ->
            try { party.audioTrack?.setVolume(v * (duckFactors[uid] ?: 1.0)) } catch (_: Exception) {}
        }
    }
    private fun applyPartyVolume(p: Party) {
        try { p.audioTrack?.setVolume(userVolume(p.userId) * (duckFactors[p.userId] ?: 1.0)) } catch (_: Exception) {}
    }
    private val duckFactors = ConcurrentHashMap<String, Double>()

    @Volatile private var statsRunning = false
    @Volatile private var lastShareInfo = ""

    // ----- lifecycle ----------------------------------------------------------

    /** Open the session: create the PC, POST a session, and (when [withMic]) push
     *  the first audio track. */
    fun start(withMic: Boolean) {
        bg.execute {
            try {
                ensureCore(act)
                activeClip = clip
                (act.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                    .mode = AudioManager.MODE_IN_COMMUNICATION

                val cfg = apiJson("GET", "$base/config", null)
                val ice = parseIce(cfg)
                val ses = apiJson("POST", "$base/session", JSONObject())
                sessionId = ses?.s("sessionId")
                // Without a session id no PeerConnection is created, and every later call that
                // checks sessionId or pc returns early.
                if (sessionId.isNullOrEmpty()) { postConn("failed"); return@execute }

                val rtc = PeerConnection.RTCConfiguration(ice).apply {
                    // Unified plan is needed for addTransceiver and the per-transceiver mids the
                    // SFU payloads use. Everything shares one bundled, rtcp-muxed transport.
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                    rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                    // With GATHER_ONCE, gathering can reach COMPLETE, which waitIce polls for.
                    // Candidates are never trickled (onIceCandidate is empty); they travel inside
                    // the SDP.
                    continualGatheringPolicy =
                        PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                }
                // The run block exits the executor task, so nothing after it runs on failure.
                pc = factory.createPeerConnection(rtc, pcObserver)
                    ?: run { postConn("failed"); return@execute }
                if (withMic) publishMic()
                registerThermal()
                postConn("live")

                // Announce right away: onTracksChanged only fires once remote
                // tracks arrive, and there are none yet.
                mainHandler.post { onAnnounceNeeded?.invoke() }
                // Returns at once; the loop runs on its own daemon thread.
                statsLoop()
            } catch (e: Exception) { postConn("failed") }
        }
    }

    fun hangup() {
        bg.execute {
            try {
                unregisterThermal()
                // No tracks/close request is sent here because the PeerConnection is closed right
                // after.
                stopShareInternal(sendClose = false)
                if (cameraOn) setCameraInternal(false)
                // The camera goes with the call, as the mic and the share do.
                try { camCapturer?.dispose() } catch (_: Exception) {}
                camCapturer = null
                camTrack?.dispose(); camTrack = null
                camSource?.dispose(); camSource = null
                camHelper?.dispose(); camHelper = null
                try { pc?.close() } catch (_: Exception) {}
                try { pc?.dispose() } catch (_: Exception) {}
                // A null pc stops the stats loop and makes the SDP and publish helpers return
                // early.
                pc = null
                micTrack?.dispose(); micSource?.dispose(); micTrack = null; micSource = null
                // Stop the clip video tap and release the shared clip slot.
                clip.videoTap.stop()
                // activeClip is process-wide, so it is cleared only if it still points at this
                // call's engine.
                if (activeClip === clip) activeClip = null
                // Restore the normal audio mode (see start()'s mode switch).
                (act.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
                connected = false
            } catch (_: Exception) {}
        }
    }

    private fun postConn(state: String) {
        // connected is set on the calling thread before the UI post; "reconnecting" and "failed"
        // leave it unchanged.
        if (state == "live") connected = true
        mainHandler.post { onConn?.invoke(state) }
    }

    // ----- HTTP ---------------------------------------------------------------

    private fun apiJson(method: String, path: String, body: JSONObject?): JSONObject? {
        val latch = CountDownLatch(1)
        val out = arrayOfNulls<JSONObject>(1)
        Api.request(method, path, body) { j, _ -> out[0] = j; latch.countDown() }
        // Blocks the caller for up to 20 s, so it must run on bg or the stats thread, never main.
        // On timeout, out[0] is still null and the caller sees null.
        latch.await(20, TimeUnit.SECONDS)
        return out[0]
    }

    // ----- SDP helpers --------------------------------------------------------

    private fun createOfferSdp(musicForAudio: Boolean?): String? {
        val p = pc ?: return null
        val l1 = SdpLatch()
        p.createOffer(l1, MediaConstraints())
        // Each SDP step waits at most 6 s; a timeout or a missing description yields null.
        if (!l1.latch.await(6, TimeUnit.SECONDS)) return null
        val offer = l1.desc ?: return null
        val l2 = SdpLatch()
        p.setLocalDescription(l2, offer)
        if (!l2.latch.await(6, TimeUnit.SECONDS)) return null
        // The local description is read after gathering so it carries the gathered candidates.
        waitIce(p)
        var sdp = p.localDescription?.description ?: return null
        // Only the copy sent to the SFU is munged; the local description keeps the original fmtp.
        if (musicForAudio != null) sdp = mungeOpus(sdp, musicForAudio)
        return sdp
    }

    private fun createAnswerSdp(): String? {
        val p = pc ?: return null
        val l1 = SdpLatch()
        p.createAnswer(l1, MediaConstraints())
        if (!l1.latch.await(6, TimeUnit.SECONDS)) return null
        val ans = l1.desc ?: return null
        val l2 = SdpLatch()
        p.setLocalDescription(l2, ans)
        if (!l2.latch.await(6, TimeUnit.SECONDS)) return null
        waitIce(p)
        return p.localDescription?.description
    }

    private fun setRemoteSdp(type: SessionDescription.Type, sdp: String): Boolean {
        val p = pc ?: return false
        val l = SdpLatch()
        p.setRemoteDescription(l, SessionDescription(type, sdp))
        return l.latch.await(6, TimeUnit.SECONDS)
    }

    private fun waitIce(p: PeerConnection) {
        val t0 = SystemClock.elapsedRealtime()
        // Polls every 40 ms for at most 3.5 s, then continues with whatever candidates exist.
        while (p.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE
            && SystemClock.elapsedRealtime() - t0 < 3500) {
            Thread.sleep(40)
        }
    }

    /** Apply the session description the SFU returns with a tracks call; an
     *  offer is answered through the renegotiate endpoint. */
    private fun handleSfuSdp(res: JSONObject?) {
        val sd = res?.o("sessionDescription") ?: return
        // A missing or empty sessionDescription means the SFU has nothing to renegotiate.
        if (sd.length() == 0) return
        val type = sd.s("type")
        if (type == "answer") {
            setRemoteSdp(SessionDescription.Type.ANSWER, sd.s("sdp"))
        } else if (type == "offer") {
            // An SFU offer is answered only if it was applied in time. Types other than answer or
            // offer are ignored.
            if (!setRemoteSdp(SessionDescription.Type.OFFER, sd.s("sdp"))) return
            val ans = createAnswerSdp() ?: return
            apiJson(
                "PUT", "$base/session/$sessionId/renegotiate",
                JSONObject().put("sessionDescription",
                    JSONObject().put("type", "answer").put("sdp", ans))
            )
        }
    }

    /** Parse config.ice_servers ([{urls,username,credential}]) into
     *  IceServers. Falls back to a public STUN server when none are usable. */
    private fun parseIce(cfg: JSONObject?): List<PeerConnection.IceServer> {
        val out = ArrayList<PeerConnection.IceServer>()
        val list = try { cfg?.a("ice_servers")?.objs() } catch (_: Exception) { null }
        for (s in list ?: emptyList()) {
            val urls = ArrayList<String>()
            val u = s.opt("urls")
            // urls may be a single string or an array. An entry with no urls is skipped.
            if (u is JSONArray) for (i in 0 until u.length()) urls += u.optString(i)
            else if (u is String) urls += u
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            // isNull is true both for a missing key and for JSON null.
            if (!s.isNull("username")) b.setUsername(s.s("username"))
            if (!s.isNull("credential")) b.setPassword(s.s("credential"))
            out += b.createIceServer()
        }
        if (out.isEmpty()) {
            out += PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478")
                .createIceServer()
        }
        return out
    }

    /** Swap the Opus fmtp line between the voice and music profiles. */
    private fun mungeOpus(sdp: String, music: Boolean): String {
        // Uses the first stereo Opus rtpmap; with no match the SDP is returned unchanged. For
        // "a=rtpmap:111 opus/48000/2", pt is "111".
        val m = Regex("a=rtpmap:(\\d+) opus/48000/2").find(sdp) ?: return sdp
        val pt = m.groupValues[1]
        val fmtp = if (music)
            "a=fmtp:$pt minptime=10;useinbandfec=0;usedtx=0;maxaveragebitrate=128000;stereo=1;sprop-stereo=1"
        else
            "a=fmtp:$pt minptime=10;useinbandfec=1;usedtx=1;maxaveragebitrate=32000;stereo=0"
        // The payload type is digits only, so it needs no regex escaping. An existing fmtp line
        // for that pt is replaced. Otherwise the new line is inserted right after the rtpmap line
        // with a CRLF.
        val existing = Regex("a=fmtp:$pt [^\\r\\n]*")
        return if (existing.containsMatchIn(sdp)) sdp.replace(existing, fmtp)
        else sdp.replace(m.value, m.value + "\r\n" + fmtp)
    }

    // ----- publish ------------------------------------------------------------

    /** Push one local track to the SFU (addTransceiver → offer → tracks/new).
     *  [encodings] non-null → simulcast with these layers; [musicForOpus] non-null
     *  → munge the audio fmtp. Returns false on any failure. */
    private fun publishTrack(
        track: MediaStreamTrack, trackName: String,
        encodings: List<RtpParameters.Encoding>? = null,
        musicForOpus: Boolean? = null
    ): Boolean {
        val p = pc ?: return false
        return try {
            // Send-only, stream id "booth". An empty encodings list means a single unlayered send.
            val init = RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                listOf("booth"),
                encodings ?: emptyList()
            )
            val tr = p.addTransceiver(track, init)
            // The sender is recorded by track name so closePublished and applyShareStep can find
            // it.
            senders[trackName] = tr.sender
            val sdp = createOfferSdp(musicForOpus) ?: return false
            // The mid is only assigned once the local description is set, so it is read after the
            // offer.
            val mid = tr.mid ?: return false
            val body = JSONObject()
                .put("sessionDescription", JSONObject().put("type", "offer").put("sdp", sdp))
                .put("tracks", JSONArray().put(
                    JSONObject().put("location", "local").put("mid", mid).put("trackName", trackName)
                ))
            val res = apiJson("POST", "$base/session/$sessionId/tracks/new", body) ?: return false
            handleSfuSdp(res)
            true
        } catch (_: Exception) { false }
    }

    /** Close a locally pushed track (stop + closeTracks on the SFU session). */
    private fun closePublished(trackName: String) {
        val p = pc ?: return
        val sender = senders.remove(trackName) ?: return
        try {
            // find the mid for the close payload
            var mid: String? = null
            // The close payload needs the mid, found by matching the sender.
            for (tr in p.transceivers) if (tr.sender == sender) { mid = tr.mid; break }
            if (mid != null && sessionId != null) {
                val res = apiJson(
                    "PUT", "$base/session/$sessionId/tracks/close",
                    JSONObject().put("tracks", JSONArray().put(JSONObject().put("mid", mid)))
                        .put("force", false)
                )
                handleSfuSdp(res) // piggybacked offer renegotiation
            }
        } catch (_: Exception) {}
        // removeTrack runs after the close request, so the mid above still resolves.
        try { p.removeTrack(sender) } catch (_: Exception) {}
    }

    private fun micName() = "mic-$myUserId"
    private fun camName() = "cam-$myUserId"
    private fun shareName() = "scr-$myUserId"

    /**
     * Keys mirror what syncRoster reads from each occupant's calls object: session_id, audio, cam,
     * share and callout. Null means not published.
     */
    fun announceJson(): JSONObject = JSONObject()
        .put("session_id", sessionId ?: JSONObject.NULL)
        .put("audio", if (micPublished) micName() else JSONObject.NULL)
        .put("cam", if (cameraOn) camName() else JSONObject.NULL)
        .put("share", if (sharing) shareName() else JSONObject.NULL)
        .put("sharing", sharing)
        .put("muted", act.boothMuted)
        .put("callout", myCallout)
        .put("music", musicMode)

    /** Publish (or re-publish) the mic with current opus/mute state. */
    private fun publishMic() {
        // Source and track are created once and reused when the mic is republished for music mode.
        if (micTrack == null) {
            micSource = factory.createAudioSource(MediaConstraints())
            micTrack = factory.createAudioTrack("mic", micSource)
            myMicTrackId = micTrack?.id()
        }
        micWanted = !act.boothMuted
        // The gate is applied before publishing, so the first packets already follow the mute
        // state.
        gateMic()
        val ok = publishTrack(
            micTrack!!, micName(), musicForOpus = musicMode
        )
        if (ok) {
            micPublished = true
            mainHandler.post { onAnnounceNeeded?.invoke() }
        }
    }

    private fun gateMic() {
        // The mic is live only when wanted, not deafened, not booth-muted and,
        // in PTT mode, while held.
        micTrack?.setEnabled(
            micWanted && !deafenedNow && !act.boothMuted &&
                (!pttModeOn || pttHeldNow)
        )
    }

    /** Hold to speak in PTT mode. Doesn't override an explicit mute. */
    fun setPttHeld(held: Boolean) {
        pttHeldNow = held
        gateMic()
    }

    /** PTT mode on/off: turning it OFF clears any hold, so the normal mute
     *  gating applies with no held override left over. */
    fun setPttMode(on: Boolean) {
        pttModeOn = on
        if (!on) pttHeldNow = false
        gateMic()
    }

    fun pttActive(): Boolean = pttModeOn

    /** Publish the mic if a session is open and the mic isn't published yet. */
    fun enableMic() {
        bg.execute {
            // Does nothing before a session exists or once the mic is published.
            if (sessionId == null || micPublished) return@execute
            publishMic()
        }
    }

    fun applyMusicMode(on: Boolean) {
        bg.execute {
            // An unchanged mode is a no-op, avoiding a needless close and republish.
            if (musicMode == on) return@execute
            musicMode = on
            // fmtp changes need a fresh offer → close + republish the mic.
            if (micPublished) {
                closePublished(micName())
                publishMic()
            }
            mainHandler.post { onAnnounceNeeded?.invoke() }
        }
    }

    fun setMicEnabled(on: Boolean) {
        micWanted = on
        gateMic()
    }

    /** Receive-side mute: disable every remote audio track and gate the mic. */
    fun setDeafened(on: Boolean) {
        deafenedNow = on
        // Only tracks present now are changed. Tracks arriving later take their enabled state from
        // act.boothDeaf.
        parties.values.forEach { it.audioTrack?.setEnabled(!on) }
        gateMic() // deafen drops the mic; undeafening re-opens only if still wanted
    }

    // ----- camera -------------------------------------------------------------

    fun setCamera(on: Boolean) { bg.execute { setCameraInternal(on) } }

    private fun setCameraInternal(on: Boolean) {
        if (on == cameraOn) return
        if (on) {
            try {
                if (camTrack == null) {
                    val en = Camera2Enumerator(act)
                    val names = en.deviceNames
                    // Prefers a front camera, otherwise the first one. With no camera at all,
                    // cameraOn stays false.
                    val pick = names.firstOrNull { en.isFrontFacing(it) }
                        ?: names.firstOrNull() ?: return
                    camFront = en.isFrontFacing(pick)
                    camCapturer = en.createCapturer(pick, object : CameraVideoCapturer.CameraEventsHandler {
                        override fun onCameraError(err: String) { camCaptureReady = false }
                        override fun onCameraDisconnected() { camCaptureReady = false }
                        override fun onCameraFreezed(err: String) {}
                        override fun onCameraOpening(camera: String) {}
                        override fun onFirstFrameAvailable() {
                            // Capture is really producing — perform any queued switch.
                            camCaptureReady = true
                            if (camSwitchPending) {
                                camSwitchPending = false
                                // The switch is re-posted to bg so it is serialized with other
                                // camera work.
                                bg.execute { performSwitchCamera() }
                            }
                        }
                        override fun onCameraClosed() { camCaptureReady = false }
                    })
                    camHelper = SurfaceTextureHelper.create("mibevan-cam", eglBase.eglBaseContext)
                    camSource = factory.createVideoSource(false)
                    camCapturer?.initialize(camHelper, act, camSource!!.capturerObserver)
                    camTrack = factory.createVideoTrack("cam", camSource)
                }
                // a fresh capture attempt hasn't reported ready yet
                camCaptureReady = false
                camCapturer?.startCapture(1280, 720, 30)
                // A fresh 720p start clears camLow, so loss or heat can downgrade it again.
                camLow = false
                if (publishTrack(camTrack!!, camName())) {
                    // cameraOn becomes true only after the SFU accepted the track.
                    cameraOn = true
                    mainHandler.post { onTracksChanged?.invoke(); onAnnounceNeeded?.invoke() }
                } else {
                    // Refused: the capture stops again, as turning off would stop it.
                    try { camCapturer?.stopCapture() } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        } else {
            // Turning off keeps capturer, source and track. A later turn-on skips creation because
            // camTrack is set.
            closePublished(camName())
            try { camCapturer?.stopCapture() } catch (_: Exception) {}
            cameraOn = false
            camCaptureReady = false
            // A switch queued for this capture run is dropped with it.
            camSwitchPending = false
            mainHandler.post { onTracksChanged?.invoke(); onAnnounceNeeded?.invoke() }
        }
    }

    /** Front/back flip on the same capturer. Deferred until the capturer has
     *  delivered a frame (see [camCaptureReady]), since a switch fired while
     *  capture is still starting races the capture start. */
    fun switchCamera() {
        bg.execute {
            if (!cameraOn || camCapturer == null) return@execute
            if (!camCaptureReady) {
                // Capture pipeline isn't up yet (still starting, or a previous
                // switch is mid-retry) — defer until a real frame arrives.
                camSwitchPending = true
                return@execute
            }
            performSwitchCamera()
        }
    }

    private fun performSwitchCamera() {
        try {
            camCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(front: Boolean) {
                    camFront = front
                    mainHandler.post { onTracksChanged?.invoke(); onAnnounceNeeded?.invoke() }
                }
                override fun onCameraSwitchError(err: String) {
                    // Restart capture so the preview doesn't stay frozen.
                    try { camCapturer?.stopCapture() } catch (_: Exception) {}
                    // re-gate any LATER switch until a real frame arrives again
                    camCaptureReady = false
                    try {
                        // Capture restarts at 720p; a new first frame sets camCaptureReady again.
                        camCapturer?.startCapture(1280, 720, 30)
                    } catch (_: Exception) {}
                    mainHandler.post { onTracksChanged?.invoke() }
                }
            })
        } catch (_: Exception) {}
    }

    // ----- screen share ------------------------------------------------------

    fun startShare(data: Intent) {
        bg.execute {
            // A second start while sharing is ignored.
            if (sharing) return@execute
            try {
                shareCapturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
                    // A projection stopped by the system goes through the same teardown, including
                    // the SFU close.
                    override fun onStop() { bg.execute { stopShareInternal(true) } }
                })
                shareHelper = SurfaceTextureHelper.create("mibevan-share", eglBase.eglBaseContext)
                // true marks the source as a screencast.
                shareSource = factory.createVideoSource(true)
                shareCapturer?.initialize(shareHelper, act, shareSource!!.capturerObserver)
                shareTrack = factory.createVideoTrack("share", shareSource)
                shareCapturer?.startCapture(1920, 1080, 60)
                // Simulcast layers: full, half and quarter resolution.
                val encodings = listOf(
                    RtpParameters.Encoding("f", true, 1.0).apply {
                        maxBitrateBps = 6_000_000; maxFramerate = 60
                    },
                    RtpParameters.Encoding("h", true, 2.0).apply {
                        maxBitrateBps = 1_500_000; maxFramerate = 30
                    },
                    RtpParameters.Encoding("q", true, 4.0).apply {
                        maxBitrateBps = 450_000; maxFramerate = 30
                    }
                )
                // A new share starts with all layers on.
                shareStep = 0
                if (publishTrack(shareTrack!!, shareName(), encodings = encodings)) {
                    sharing = true
                    stageShareUser = myUserId
                    clip.videoTap.start()
                    shareTrack?.addSink(clip.videoTap)
                    mainHandler.post { onTracksChanged?.invoke(); onAnnounceNeeded?.invoke() }
                } else {
                    // Refused: capturer, helper, source, track and the service go, so a new
                    // start begins clean.
                    stopShareInternal(sendClose = false)
                }
            } catch (_: Exception) {}
        }
    }

    fun stopShare() { bg.execute { stopShareInternal(true) } }

    private fun stopShareInternal(sendClose: Boolean) {
        // Detach the clip tap; stop it only if it is bound to my own share.
        shareTrack?.let { t ->
            try { t.removeSink(clip.videoTap) } catch (_: Exception) {}
            if (stageShareUser == myUserId) clip.videoTap.stop()
        }
        // The SFU close is sent only when asked and when a share was actually published.
        if (sendClose && sharing) closePublished(shareName())
        sharing = false
        if (stageShareUser == myUserId) stageShareUser = null
        try { shareCapturer?.stopCapture() } catch (_: Exception) {}
        try { shareCapturer?.dispose() } catch (_: Exception) {}
        shareCapturer = null
        shareTrack?.dispose(); shareTrack = null
        shareSource?.dispose(); shareSource = null
        shareHelper?.dispose(); shareHelper = null
        ShareService.stop(act)
        mainHandler.post { onTracksChanged?.invoke(); onAnnounceNeeded?.invoke() }
    }

    /** Fold the published share layers to match [shareStep] via the RtpSender
     *  encodings' active flags (the lowest layer always stays on). */
    private fun applyShareStep() {
        val sender = senders[shareName()] ?: return
        try {
            val p = sender.parameters
            // A sender with fewer than three encodings keeps its parameters untouched.
            if (p.encodings.size >= 3) {
                // Indices follow the layer order built in startShare (f, h, q). Step 0 keeps all
                // three on, step 1 turns off f, step 2 leaves only q.
                p.encodings[0].active = shareStep < 1
                p.encodings[1].active = shareStep < 2
                p.encodings[2].active = true
                sender.parameters = p
            }
        } catch (_: Exception) {}
    }

    // ----- remote tracks (pull) ----------------------------------------------

    /** Reconcile remote parties from a presence roster snapshot: track new
     *  sessions and pull/close tracks as their presence calls object changes. */
    fun syncRoster(occupants: List<JSONObject>) {
        bg.execute {
            // Roster sync needs both the PeerConnection and a session id.
            if (pc == null || sessionId == null) return@execute
            val seen = HashSet<String>()
            for (o in occupants) {
                val uid = o.s("user_id")
                // Blank ids and my own entry are skipped.
                if (uid.isEmpty() || uid == myUserId) continue
                val calls = if (o.isNull("calls")) null else o.o("calls")
                if (calls == null || calls.isNull("session_id")) {
                    // closed on their side (or never opened) → tear ours down
                    parties.remove(uid)?.let { closeParty(it) }
                    continue
                }
                seen.add(uid)
                val sid = calls.s("session_id")
                val p = parties.getOrPut(uid) { Party(uid) }
                // A new Party has an empty sessionId, so its first sid always differs. closeParty
                // is then a no-op since nothing was pulled.
                if (p.sessionId != sid) {
                    // new call session for this user → re-pull everything
                    closeParty(p)
                    p.sessionId = sid
                }
                p.callout = calls.b("callout")
                val wantAudio = calls.sn("audio")
                val wantCam = calls.sn("cam")
                val wantShare = calls.sn("share")
                // Pulls run one after another on bg, each blocking until the SFU replies or
                // apiJson times out.
                if (wantAudio != null && p.audioTrack == null && !p.pulling) {
                    p.pulling = true; pullTrack(p, "audio", wantAudio, null); p.pulling = false
                }
                if (wantCam != null && p.camTrack == null && !p.pulling) {
                    p.pulling = true; pullTrack(p, "cam", wantCam, null); p.pulling = false
                }
                if (wantShare != null && p.shareTrack == null && !p.pulling) {
                    // Shares are pulled at the current preferred layer, and that layer is
                    // remembered on the party.
                    p.pulling = true; pullTrack(p, "share", wantShare, shareRidWanted)
                    p.shareRid = shareRidWanted; p.pulling = false
                }
                if (wantShare == null && p.shareTrack != null) closePartyKind(p, "share")
                if (wantCam == null && p.camTrack != null) closePartyKind(p, "cam")
            }
            // presences that vanished entirely → close sessions
            for ((uid, p) in parties) {
                if (uid !in seen) { closeParty(p); parties.remove(uid) }
            }
        }
    }

    /** Pull one remote track and record its mid so pcObserver.onTrack can attach
     *  the delivered MediaStreamTrack to the right Party slot. */
    private fun pullTrack(p: Party, kind: String, remoteName: String, rid: String?): Boolean = try {
        val t = JSONObject().put("location", "remote")
            .put("sessionId", p.sessionId).put("trackName", remoteName)
        // A preferred rid is sent only for simulcast share pulls.
        if (rid != null) t.put("simulcast", JSONObject().put("preferredRid", rid))
        val res = apiJson(
            "POST", "$base/session/$sessionId/tracks/new",
            JSONObject().put("tracks", JSONArray().put(t))
        ) ?: return false
        val arr = try { res.a("tracks").objs() } catch (_: Exception) { emptyList() }
        arr.forEach { tt ->
            val mid = tt.s("mid")
            // Every returned mid is recorded so onTrack can route whichever one arrives.
            if (mid.isNotEmpty()) pendingMids[mid] = p.userId to kind
        }
        when (kind) {
            "audio" -> { p.audioMid = arr.firstOrNull()?.s("mid") }
            "cam" -> { p.camMid = arr.firstOrNull()?.s("mid") }
            "share" -> { p.shareMid = arr.firstOrNull()?.s("mid") }
        }
        // The SFU's offer is answered here; the track itself arrives later through onTrack.
        handleSfuSdp(res)
        true
    } catch (_: Exception) { false }

    private fun closePartyKind(p: Party, kind: String) {
        // An unknown kind falls through to the share mid. No mid means nothing was pulled, so
        // there is nothing to close.
        val mid = when (kind) { "audio" -> p.audioMid; "cam" -> p.camMid; else -> p.shareMid }
            ?: return
        try {
            val res = apiJson(
                "PUT", "$base/session/$sessionId/tracks/close",
                JSONObject().put("tracks", JSONArray().put(JSONObject().put("mid", mid)))
                    .put("force", false)
            )
            handleSfuSdp(res)
        } catch (_: Exception) {}
        when (kind) {
            "audio" -> {
                // The clip sink is removed before the track reference is dropped.
                p.audioTrack?.let { t -> p.audioSink?.let { t.removeSink(it) } }
                p.audioTrack = null; p.audioMid = null
                clip.dropRing(p.userId)
            }
            "cam" -> { p.camTrack = null; p.camMid = null }
            "share" -> {
                // The clip tap is stopped only if this party's share was the staged one.
                if (stageShareUser == p.userId) {
                    p.shareTrack?.let { try { it.removeSink(clip.videoTap) } catch (_: Exception) {} }
                    clip.videoTap.stop()
                    stageShareUser = null
                }
                p.shareTrack = null; p.shareMid = null
            }
        }
        mainHandler.post { onTracksChanged?.invoke() }
    }

    private fun closeParty(p: Party) {
        if (p.audioTrack != null) closePartyKind(p, "audio")
        if (p.camTrack != null) closePartyKind(p, "cam")
        if (p.shareTrack != null) closePartyKind(p, "share")
    }

    /** Re-pull the staged remote share at the requested simulcast layer. */
    fun setShareRid(rid: String) {
        bg.execute {
            if (shareRidWanted == rid) return@execute
            shareRidWanted = rid
            val sharerId = stageShareUser ?: return@execute
            if (sharerId == myUserId) return@execute  // own share stages local, no pull
            val p = parties[sharerId] ?: return@execute
            // Must match the shareName() format every client uses for its own share, "scr-" plus
            // the user id.
            val shareName = "scr-$sharerId"
            // The layer preference is only sent at pull time, so changing it means close and
            // re-pull.
            closePartyKind(p, "share")
            pullTrack(p, "share", shareName, rid)
            p.shareRid = rid
        }
    }

    // ----- rendering attach ---------------------------------------------------

    fun attachRenderer(track: VideoTrack, renderer: SurfaceViewRenderer) {
        // Idempotent per renderer: a second attach must not stack two sinks.
        detachRenderer(renderer)
        track.addSink(renderer)
        rendererTrack[renderer] = track
    }
    fun detachRenderer(renderer: SurfaceViewRenderer) {
        rendererTrack.remove(renderer)?.let { try { it.removeSink(renderer) } catch (_: Exception) {} }
    }
    private val rendererTrack = ConcurrentHashMap<SurfaceViewRenderer, VideoTrack>()

    fun localCamTrack(): VideoTrack? = camTrack
    fun partyCam(uid: String): VideoTrack? = parties[uid]?.camTrack
    fun partyShare(uid: String): VideoTrack? = parties[uid]?.shareTrack

    // ----- pc observer (remote track delivery) --------------------------------

    private fun assignRemoteTrack(mid: String, track: MediaStreamTrack) {
        // Mids not pulled through pullTrack, or of parties already removed, are ignored.
        val (uid, kind) = pendingMids[mid] ?: return
        val p = parties[uid] ?: return
        when (kind) {
            "audio" -> if (track is AudioTrack) {
                p.audioTrack = track
                trackOwner[track.id()] = uid
                track.setEnabled(!act.boothDeaf)
                // Applies the stored volume times the current duck factor.
                applyPartyVolume(p)
                // Feed this user's PCM into the clip engine.
                val sink = AudioTrackSink { data, _, rate, ch, frames, _ ->
                    clip.pushPcmBuffer(uid, data, rate, ch, frames)
                }
                p.audioSink = sink
                track.addSink(sink)
            }
            "cam" -> if (track is VideoTrack) p.camTrack = track
            "share" -> if (track is VideoTrack) {
                p.shareTrack = track
                // The first share to arrive takes the clip tap; later shares are shown but not
                // staged.
                if (stageShareUser == null) {
                    stageShareUser = uid
                    clip.videoTap.start()
                    track.addSink(clip.videoTap)
                }
            }
        }
        mainHandler.post { onTracksChanged?.invoke() }
    }

    private val pcObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        // A return to CONNECTED or COMPLETED after a drop posts "live" again.
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            when (s) {
                PeerConnection.IceConnectionState.DISCONNECTED,
                PeerConnection.IceConnectionState.FAILED -> postConn("reconnecting")
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> postConn("live")
                else -> {}
            }
        }
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {}
        override fun onIceConnectionReceivingChange(r: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidate(c: IceCandidate) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(ms: MediaStream) {}
        override fun onRemoveStream(ms: MediaStream) {}
        override fun onDataChannel(dc: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track() ?: return
            assignRemoteTrack(transceiver.mid ?: return, track)
        }
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            val track = receiver.track() ?: return
            // The mid is found by scanning transceivers for this receiver.
            val tr = pc?.transceivers?.firstOrNull { it.receiver == receiver } ?: return
            assignRemoteTrack(tr.mid ?: return, track)
        }
    }

    // ----- stats loop (levels, ducking, quality regulators, dims annotation) --

    private fun statsLoop() {
        // One loop at a time; it ends once the PC is gone.
        if (statsRunning) return
        statsRunning = true
        Thread {
            // Both counters start at -1 every tick as well, so that -1 cancels out in the deltas
            // below. Example: prevLost 9 and prevSent 999 (true 10/1000), then lost 59 and sent
            // 1499 (true 60/1500), giving dLost 50 and dSent 500 either way.
            var prevLost = -1L; var prevSent = -1L
            var lossStreak = 0
            // Runs about every 700 ms plus up to 2 s waiting for stats, until pc is null or the
            // flag is cleared.
            while (pc != null && statsRunning) {
                try {
                    val latch = CountDownLatch(1)
                    val levels = LinkedHashMap<String, Float>()
                    var maxVideoH = 0; var vidFps = 0
                    // -1 = no outbound video stats seen this tick
                    var lost = -1L; var sent = -1L
                    pc?.getStats { report ->
                        for (s in report.statsMap.values) {
                            val m = s.members
                            when (s.type) {
                                "media-source" -> if (m["kind"] == "audio") {
                                    // outbound mic level → my own minibar
                                    val lvl = (m["audioLevel"] as? Number)?.toFloat()
                                    if (lvl != null) levels[myUserId] =
                                        maxOf(levels[myUserId] ?: 0f, lvl)
                                }
                                "inbound-rtp" -> if (m["kind"] == "video") {
                                    val h = (m["frameHeight"] as? Number)?.toInt() ?: 0
                                    if (h > maxVideoH) {
                                        maxVideoH = h
                                        vidFps = (m["framesPerSecond"] as? Number)?.toInt() ?: 0
                                    }
                                }
                                "outbound-rtp" -> if (m["kind"] == "video") {
                                    sent += (m["packetsSent"] as? Number)?.toLong() ?: 0L
                                }
                                // The far end's receiver report carries what it lost of my video.
                                "remote-inbound-rtp" -> if (m["kind"] == "video") {
                                    lost += (m["packetsLost"] as? Number)?.toLong() ?: 0L
                                }
                                "track" -> if (m["kind"] == "audio") {
                                    val lvl = (m["audioLevel"] as? Number)?.toFloat()
                                    val tid = m["trackIdentifier"] as? String
                                    if (lvl != null && tid != null) {
                                        // Remote track ids map through trackOwner; my own mic
                                        // track id maps to myUserId.
                                        val owner = trackOwner[tid]
                                            ?: if (tid == myMicTrackId) myUserId else null
                                        if (owner != null) levels[owner] = lvl
                                    }
                                }
                            }
                        }
                        latch.countDown()
                    }
                    latch.await(2, TimeUnit.SECONDS)

                    // speaker ducking: while a callout user speaks, everyone
                    // else is ducked to 0.22.
                    applyDucking(levels)
                    mainHandler.post { onLevels?.invoke(levels) }

                    // received video dims line
                    if (maxVideoH > 0) {
                        // For example, height 1080 at 30 fps gives "1080p30".
                        val fmt = "${maxVideoH}p$vidFps"
                        if (fmt != lastShareInfo) {
                            lastShareInfo = fmt
                            mainHandler.post { onShareInfo?.invoke(fmt) }
                        }
                    }

                    // own-uplink adaptation: two lossy ticks drop the camera to 360p
                    if (cameraOn && !camLow && prevLost >= 0 && sent > prevSent) {
                        val dLost = lost - prevLost; val dSent = sent - prevSent
                        // Loss is measured against all packets in the interval. With dLost 50 and
                        // dSent 500, frac is 50 / 550 ≈ 0.091, which is above 0.08 and counts as a
                        // lossy tick.
                        val frac = if (dSent + dLost > 0) dLost.toDouble() / (dSent + dLost) else 0.0
                        if (frac > 0.08) {
                            lossStreak++
                            if (lossStreak >= 2) {
                                // camLow is set before the format change is queued, so later ticks
                                // don't queue it again. Only a fresh camera start clears it.
                                camLow = true
                                // The stats thread is not the bg executor. Posting here keeps
                                // capturer calls serialized with camera on/off and switching.
                                bg.execute {
                                    try { camCapturer?.changeCaptureFormat(640, 360, 30) } catch (_: Exception) {}
                                }
                            }
                        } else lossStreak = 0
                    }
                    if (lost >= 0) { prevLost = lost; prevSent = sent }
                } catch (_: Exception) {}
                // An interrupted sleep ends the loop.
                try { Thread.sleep(700) } catch (_: Exception) { break }
            }
            // Cleared on exit so a later start can launch a new loop.
            statsRunning = false
        }.apply { isDaemon = true; name = "booth-stats" }.start()
    }

    // ----- ducking ------------------------------------------------------------

    private fun applyDucking(levels: Map<String, Float>) {
        if (!calloutEnabled) {
            // no ducking
            parties.values.forEach { duckFactors[it.userId] = 1.0; applyPartyVolume(it) }
            return
        }
        // Level above 0.1 counts as speaking. Callout users are never ducked. Example: at 150%
        // volume, a ducked user plays at 1.5 × 0.22 = 0.33.
        val calloutSpeaking = (myCallout && (levels[myUserId] ?: 0f) > 0.1f) ||
            parties.values.any { it.callout && (levels[it.userId] ?: 0f) > 0.1f }
        parties.values.forEach { p ->
            val f = if (!calloutSpeaking) 1.0
                    else if (p.callout) 1.0 else 0.22
            duckFactors[p.userId] = f
            applyPartyVolume(p)
        }
    }
    @Volatile var calloutEnabled = true

    // ----- thermal screen-share step folding ----------------------------------

    private fun registerThermal() {
        try {
            val pm = act.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            val l = android.os.PowerManager.OnThermalStatusChangedListener { status ->
                bg.execute {
                    // CRITICAL and above maps to step 2, SEVERE to step 1, anything cooler to 0. A
                    // cooler status re-enables layers, but the camera stays at 360p.
                    val step = when {
                        status >= android.os.PowerManager.THERMAL_STATUS_CRITICAL -> 2
                        status >= android.os.PowerManager.THERMAL_STATUS_SEVERE -> 1
                        else -> 0
                    }
                    if (step != shareStep) { shareStep = step; applyShareStep() }
                    if (status >= android.os.PowerManager.THERMAL_STATUS_SEVERE &&
                        cameraOn && !camLow) {
                        camLow = true
                        try { camCapturer?.changeCaptureFormat(640, 360, 30) } catch (_: Exception) {}
                    }
                }
            }
            thermalListener = l
            // Callbacks go through bgExecutor and then post to bg again, so they run on the
            // booth-rtc thread, serialized with share start/stop and sender access.
            pm.addThermalStatusListener(bgExecutor(), l)
        } catch (_: Exception) {}
    }

    /**
     * Adapts the single-thread executor to the Executor type PowerManager expects.
     */
    private fun bgExecutor(): Executor = Executor { r -> bg.execute(r) }

    private fun unregisterThermal() {
        try {
            (act.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager)
                .removeThermalStatusListener(thermalListener ?: return)
        } catch (_: Exception) {}
        thermalListener = null
    }

    // ----- SDP ready latch ----------------------------------------------------

    private class SdpLatch : SdpObserver {
        val latch = CountDownLatch(1)
        @Volatile var desc: SessionDescription? = null
        /**
         * desc is set only on a successful create. Any failure still releases the latch, leaving
         * desc null, so callers return null instead of hanging.
         */
        override fun onCreateSuccess(d: SessionDescription) { desc = d; latch.countDown() }
        override fun onSetSuccess() { latch.countDown() }
        override fun onCreateFailure(e: String) { latch.countDown() }
        override fun onSetFailure(e: String) { latch.countDown() }
    }
}
