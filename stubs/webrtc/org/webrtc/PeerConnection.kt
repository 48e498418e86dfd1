// A plain stand-in for the native WebRTC library (org.webrtc), which takes its place on a device.
// The connection does its SDP bookkeeping (transceivers, mids, offers and answers, remote tracks)
// but carries no media: ICE gathering completes at once and the transport counts as connected
// as soon as both descriptions are set. Observer callbacks run on the calling thread.
package org.webrtc

import java.util.concurrent.atomic.AtomicLong

/**
 * These classes are empty here. The library's versions carry data, such as a candidate's sdp and
 * mid or a stream's tracks.
 */
class IceCandidate
class MediaStream
class DataChannel
class MediaConstraints

/**
 * type is internal here. The library exposes it as a public field.
 */
class SessionDescription(internal val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(d: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(e: String)
    fun onSetFailure(e: String)
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStatsReport internal constructor(internal val timestampUs: Double, val statsMap: Map<String, RTCStats>)

class RTCStats internal constructor(
    internal val timestampUs: Double,
    val type: String,
    internal val id: String,
    val members: Map<String, Any>
)

class PeerConnection internal constructor(
    private val factory: PeerConnectionFactory,
    private val observer: Observer
) {
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class BundlePolicy { MAXBUNDLE }
    enum class RtcpMuxPolicy { REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_ONCE }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    class IceServer internal constructor(
        internal val urls: List<String>,
        internal val username: String,
        internal val password: String
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(s: String): Builder { username = s; return this }
            fun setPassword(s: String): Builder { password = s; return this }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            fun builder(urls: List<String>): Builder = Builder(urls.toList())
            fun builder(url: String): Builder = Builder(listOf(url))
        }
    }

    class RTCConfiguration(internal val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var bundlePolicy = BundlePolicy.MAXBUNDLE
        var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onConnectionChange(s: PeerConnectionState)
        fun onIceConnectionReceivingChange(r: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>)
        fun onAddStream(ms: MediaStream)
        fun onRemoveStream(ms: MediaStream)
        fun onDataChannel(dc: DataChannel)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver)
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
    }

    /** One m= section, as written or as read. */
    private class Section(
        val mLine: String, val kind: String, val mid: String, val direction: String, val codecLines: List<String>
    )

    private val lock = Any()
    private val list = ArrayList<RtpTransceiver>()
    private var nextMid = 0
    private var closed = false
    private var signaling = SignalingState.STABLE
    private var gathering = IceGatheringState.NEW
    private var ice = IceConnectionState.NEW
    private var remoteOffer: List<Section>? = null
    private var remoteSet = false
    private val sessionNumber = SESSIONS.incrementAndGet()
    private var version = 1

    @Volatile var localDescription: SessionDescription? = null
        private set

    val transceivers: List<RtpTransceiver> get() = synchronized(lock) { list.toList() }

    fun iceGatheringState(): IceGatheringState = synchronized(lock) { gathering }

    /**
     * No onRenegotiationNeeded call follows the add, unlike in the library, which raises it after
     * a transceiver is added.
     */
    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        val tr = synchronized(lock) {
            check(!closed) { "PeerConnection is closed." }
            val sender = RtpSender(track, init.streamIds, RtpParameters(init.sendEncodings.toList()))
            RtpTransceiver(kindOf(track), init.direction, sender, RtpReceiver(null)).also { list += it }
        }
        factory.audioSendersChanged()
        return tr
    }

    fun removeTrack(sender: RtpSender): Boolean {
        synchronized(lock) {
            val tr = list.firstOrNull { it.sender == sender } ?: return false
            sender.track = null
            tr.direction = when (tr.direction) {
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> RtpTransceiver.RtpTransceiverDirection.INACTIVE
                else -> tr.direction
            }
        }
        factory.audioSendersChanged()
        return true
    }

    /**
     * The constraints are ignored. The library reads them into its offer options.
     */
    fun createOffer(o: SdpObserver, c: MediaConstraints) {
        val sdp = synchronized(lock) {
            if (closed) null
            else {
                for (t in list) if (t.mid == null && t.pendingMid == null) t.pendingMid = allocMid()
                writeSdp(list.map { localSection(it) })
            }
        }
        if (sdp == null) o.onCreateFailure("CreateOffer failed: the connection is closed.")
        else o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun createAnswer(o: SdpObserver, c: MediaConstraints) {
        val sdp = synchronized(lock) {
            val offer = remoteOffer
            if (closed || offer == null || signaling != SignalingState.HAVE_REMOTE_OFFER) null
            else writeSdp(offer.map { s ->
                Section(s.mLine, s.kind, s.mid, ANSWER_DIRECTION[s.direction] ?: "inactive", s.codecLines)
            })
        }
        if (sdp == null) o.onCreateFailure("CreateAnswer failed: no remote offer to answer.")
        else o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun setLocalDescription(o: SdpObserver, d: SessionDescription) {
        val events = ArrayList<() -> Unit>()
        val ok = synchronized(lock) {
            if (closed) return@synchronized false
            // Neither the description text nor the signaling state is checked. An answer is taken
            // in any state, and a PRANSWER goes straight to STABLE. The library fails an answer
            // when no remote offer is pending, and it moves a provisional answer to
            // HAVE_LOCAL_PRANSWER.
            if (d.type == SessionDescription.Type.OFFER) {
                for (t in list) if (t.mid == null) { t.mid = t.pendingMid ?: allocMid(); t.pendingMid = null }
                moveSignaling(SignalingState.HAVE_LOCAL_OFFER, events)
            } else {
                remoteOffer = null
                moveSignaling(SignalingState.STABLE, events)
            }
            localDescription = d
            // No onIceCandidate is ever raised. The library reports each gathered candidate before
            // gathering turns COMPLETE.
            if (gathering == IceGatheringState.NEW) {
                gathering = IceGatheringState.COMPLETE
                events += { observer.onIceGatheringChange(IceGatheringState.GATHERING) }
                events += { observer.onIceGatheringChange(IceGatheringState.COMPLETE) }
            }
            connectIfReady(events)
            true
        }
        if (ok) o.onSetSuccess() else o.onSetFailure("SetLocalDescription failed: the connection is closed.")
        events.forEach { it() }
    }

    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) {
        val events = ArrayList<() -> Unit>()
        val ok = synchronized(lock) {
            if (closed) return@synchronized false
            // Text that is not valid SDP is not rejected here, unlike in the library. Lines before
            // the first m= line are dropped, and sections without a=mid are skipped.
            val sections = readSdp(d.description)
            if (d.type == SessionDescription.Type.OFFER) {
                remoteOffer = sections
                for (s in sections) {
                    if (s.kind != "audio" && s.kind != "video") continue
                    if (s.direction != "sendonly" && s.direction != "sendrecv") continue
                    if (list.any { it.mid == s.mid || it.pendingMid == s.mid }) continue
                    val track: MediaStreamTrack =
                        if (s.kind == "audio") AudioTrack("${s.kind}-${s.mid}") else VideoTrack("${s.kind}-${s.mid}")
                    val tr = RtpTransceiver(
                        s.kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                        RtpSender(null, emptyList(), RtpParameters(emptyList())), RtpReceiver(track)
                    )
                    tr.mid = s.mid
                    list += tr
                    events += { observer.onTrack(tr) }
                }
                moveSignaling(SignalingState.HAVE_REMOTE_OFFER, events)
            } else {
                // A remote answer or PRANSWER is taken in any state, and both end in STABLE. The
                // library rejects an answer when no local offer is pending.
                moveSignaling(SignalingState.STABLE, events)
            }
            remoteSet = true
            connectIfReady(events)
            true
        }
        // As in the library, remote tracks are announced before the set completes.
        if (ok) { events.forEach { it() }; o.onSetSuccess() }
        else o.onSetFailure("SetRemoteDescription failed: the connection is closed.")
    }

    /** Mic level from the local audio source and playout level per remote audio track; with no
     *  media both are silence. */
    fun getStats(cb: RTCStatsCollectorCallback) {
        // Only these audio entries are reported. The library's report also holds transport,
        // candidate-pair and RTP stream entries.
        val now = System.currentTimeMillis() * 1000.0
        val stats = LinkedHashMap<String, RTCStats>()
        synchronized(lock) {
            for (t in list) {
                val sent = t.sender.track
                if (sent is AudioTrack) {
                    val id = "AS${t.mid ?: t.pendingMid ?: "-"}"
                    stats[id] = RTCStats(now, "media-source", id, mapOf(
                        "kind" to "audio", "trackIdentifier" to sent.id(), "audioLevel" to 0.0
                    ))
                }
                val got = t.receiver.track()
                if (got is AudioTrack) {
                    val id = "DEPRECATED_TI${t.mid}"
                    stats[id] = RTCStats(now, "track", id, mapOf(
                        "kind" to "audio", "trackIdentifier" to got.id(), "remoteSource" to true,
                        "audioLevel" to 0.0
                    ))
                }
            }
        }
        cb.onStatsDelivered(RTCStatsReport(now, stats))
    }

    fun close() {
        val events = ArrayList<() -> Unit>()
        synchronized(lock) {
            if (closed) return
            closed = true
            moveSignaling(SignalingState.CLOSED, events)
            ice = IceConnectionState.CLOSED
            events += { observer.onIceConnectionChange(IceConnectionState.CLOSED) }
            events += { observer.onConnectionChange(PeerConnectionState.CLOSED) }
        }
        factory.audioSendersChanged(closed = this)
        events.forEach { it() }
    }

    fun dispose() {
        close()
        synchronized(lock) { list.clear() }
    }

    internal fun sendsAudio(): Boolean = synchronized(lock) {
        !closed && list.any { it.sender.track is AudioTrack }
    }

    // ----- bookkeeping (under lock) -------------------------------------------

    private fun allocMid(): String {
        while (true) {
            val mid = (nextMid++).toString()
            if (list.none { it.mid == mid || it.pendingMid == mid }) return mid
        }
    }

    private fun moveSignaling(to: SignalingState, events: MutableList<() -> Unit>) {
        if (signaling == to) return
        signaling = to
        events += { observer.onSignalingChange(to) }
    }

    private fun connectIfReady(events: MutableList<() -> Unit>) {
        if (ice != IceConnectionState.NEW || localDescription == null || !remoteSet) return
        ice = IceConnectionState.CONNECTED
        events += { observer.onIceConnectionChange(IceConnectionState.CHECKING) }
        events += { observer.onConnectionChange(PeerConnectionState.CONNECTING) }
        events += { observer.onIceConnectionChange(IceConnectionState.CONNECTED) }
        events += { observer.onConnectionChange(PeerConnectionState.CONNECTED) }
    }

    private fun kindOf(track: MediaStreamTrack) = if (track is AudioTrack) "audio" else "video"

    private fun localSection(t: RtpTransceiver): Section {
        val mid = t.mid ?: t.pendingMid!!
        val lines = ArrayList<String>()
        val track = t.sender.track
        if (track != null) lines += "a=msid:${t.sender.streamIds.firstOrNull() ?: "-"} ${track.id()}"
        if (t.kind == "audio") {
            lines += "a=rtpmap:111 opus/48000/2"
            lines += "a=fmtp:111 minptime=10;useinbandfec=1"
        } else {
            lines += "a=rtpmap:96 H264/90000"
            val rids = t.sender.parameters.encodings.mapNotNull { it.rid }
            if (track != null && rids.isNotEmpty()) {
                rids.forEach { lines += "a=rid:$it send" }
                lines += "a=simulcast:send ${rids.joinToString(";")}"
            }
        }
        val mLine = if (t.kind == "audio") "m=audio 9 UDP/TLS/RTP/SAVPF 111" else "m=video 9 UDP/TLS/RTP/SAVPF 96"
        return Section(mLine, t.kind, mid, DIRECTION.getValue(t.direction), lines)
    }

    /**
     * The output carries no ice-ufrag, ice-pwd, fingerprint or candidate lines, all of which the
     * library writes into its descriptions.
     */
    private fun writeSdp(sections: List<Section>): String {
        val sb = StringBuilder()
        fun line(s: String) { sb.append(s).append("\r\n") }
        line("v=0")
        line("o=- $sessionNumber ${version++} IN IP4 127.0.0.1")
        line("s=-")
        line("t=0 0")
        if (sections.isNotEmpty()) line("a=group:BUNDLE " + sections.joinToString(" ") { it.mid })
        for (s in sections) {
            line(s.mLine)
            line("c=IN IP4 0.0.0.0")
            line("a=mid:${s.mid}")
            line("a=${s.direction}")
            line("a=rtcp-mux")
            s.codecLines.forEach { line(it) }
        }
        return sb.toString()
    }

    private fun readSdp(sdp: String): List<Section> {
        val out = ArrayList<Section>()
        var cur: MutableList<String>? = null
        val blocks = ArrayList<MutableList<String>>()
        for (raw in sdp.split("\n")) {
            val l = raw.trimEnd('\r')
            if (l.startsWith("m=")) { cur = mutableListOf(l); blocks += cur } else cur?.add(l)
        }
        for (b in blocks) {
            val kind = b[0].removePrefix("m=").substringBefore(' ')
            val mid = b.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:")?.trim() ?: continue
            val dir = b.firstOrNull { it.removePrefix("a=") in ANSWER_DIRECTION.keys }?.removePrefix("a=") ?: "sendrecv"
            val codecs = b.filter { it.startsWith("a=rtpmap:") || it.startsWith("a=fmtp:") }
            out += Section(b[0], kind, mid, dir, codecs)
        }
        return out
    }

    private companion object {
        val SESSIONS = AtomicLong(System.currentTimeMillis())
        val DIRECTION = mapOf(
            RtpTransceiver.RtpTransceiverDirection.SEND_RECV to "sendrecv",
            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY to "sendonly",
            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY to "recvonly",
            RtpTransceiver.RtpTransceiverDirection.INACTIVE to "inactive"
        )
        val ANSWER_DIRECTION = mapOf(
            "sendrecv" to "sendrecv", "sendonly" to "recvonly", "recvonly" to "sendonly", "inactive" to "inactive"
        )
    }
}
