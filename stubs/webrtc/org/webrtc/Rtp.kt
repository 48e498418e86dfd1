// A plain stand-in for the native WebRTC library (org.webrtc), which takes its place on a device.
// RTP transceivers, senders, receivers and their parameters, kept as plain bookkeeping.
package org.webrtc

class RtpTransceiver internal constructor(
    internal val kind: String,
    @Volatile internal var direction: RtpTransceiverDirection,
    val sender: RtpSender,
    val receiver: RtpReceiver
) {
    /** Null until a local or remote description assigns one. */
    @Volatile var mid: String? = null
        internal set
    /** Chosen by createOffer, taken on by setLocalDescription. */
    @Volatile internal var pendingMid: String? = null

    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    class RtpTransceiverInit(
        internal val direction: RtpTransceiverDirection,
        internal val streamIds: List<String>,
        internal val sendEncodings: List<RtpParameters.Encoding>
    )
}

class RtpSender internal constructor(
    @Volatile internal var track: MediaStreamTrack?,
    internal val streamIds: List<String>,
    parameters: RtpParameters
) {
    @Volatile var parameters: RtpParameters = parameters
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpParameters internal constructor(val encodings: List<Encoding>) {
    class Encoding(internal val rid: String?, var active: Boolean, internal val scaleResolutionDownBy: Double?) {
        var maxBitrateBps: Int? = null
        var maxFramerate: Int? = null
    }
}
