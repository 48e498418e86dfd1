package com.mibevan.board

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/** Realtime socket for a board. Owns the connect loop + reconnect backoff;
 *  failures are swallowed and simply retried.
 *  Threading: the loop runs on the io pool; everything delivered to
 *  [listener] is posted to the main thread. */
class WsClient(private val listener: Listener) {

    interface Listener {
        fun onWsMessage(msg: JSONObject)
        fun onWsState(up: Boolean)
    }

    @Volatile private var stopped = false
    @Volatile var up = false
    private var socket: SSLSocket? = null
    private var out: OutputStream? = null
    private var failures = 0
    private var boardId = ""

    /** Start (or retarget) the connection to a board's room; a no-op if
     *  already connected to it. */
    fun connect(board: String) {
        if (board == boardId && up) return
        boardId = board
        stopped = false
        ioPool.execute { loop() }
    }

    fun disconnect() {
        stopped = true
        try { socket?.close() } catch (e: Exception) {}
        socket = null
        if (up) { up = false; mainHandler.post { listener.onWsState(false) } }
    }

    private fun loop() {
        while (!stopped) {
            try {
                openOnce()
                // Reset only after a completed handshake, so consecutive failed opens keep growing
                // the backoff.
                failures = 0
                up = true
                mainHandler.post { listener.onWsState(true) }
                readLoop()
            } catch (e: Exception) {
                // Quiet: reconnect below.
            }
            up = false
            // After disconnect() the down state is not posted again here; disconnect posts it
            // itself.
            if (!stopped) mainHandler.post { listener.onWsState(false) }
            if (stopped) break
            failures++
            val wait = minOf(30_000L, 1_000L * (1 shl minOf(failures, 5)))
            try { Thread.sleep(wait) } catch (e: InterruptedException) { break }
            // Checked after the sleep, so signing out during the wait stops before another
            // attempt.
            if (Session.token.isEmpty()) break // signed out; stop retrying
        }
    }

    /** RFC 6455 client handshake over a verified TLS socket. */
    private fun openOnce() {
        val origin = URI(K.ORIGIN)
        val host = origin.host
        val port = if (origin.port > 0) origin.port else 443
        val s = SSLSocketFactory.getDefault().createSocket(host, port) as SSLSocket
        s.soTimeout = 0 // reads block until data arrives
        socket = s
        try {
            val p = s.sslParameters
            // Makes the TLS handshake check the certificate against host; if setting it fails, the
            // explicit verify below still applies.
            p.endpointIdentificationAlgorithm = "HTTPS"
            s.sslParameters = p
        } catch (e: Exception) {}
        s.startHandshake()
        val ssl = s.session ?: throw Exception("WS: no TLS session")
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl))
            { try { s.close() } catch (e: Exception) {}; throw Exception("WS: hostname verification failed for $host") }

        val o = s.getOutputStream()
        out = o
        val keyBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
        // The token is URL-encoded so reserved characters cannot split the query; boardId goes in
        // as-is.
        val tok = URLEncoder.encode(Session.token, "UTF-8")
        val path = "/api/ws?board=$boardId&token=$tok"
        val req = "GET $path HTTP/1.1\r\nHost: $host${if (origin.port > 0) ":$port" else ""}\r\n" +
            "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
        o.write(req.toByteArray()); o.flush()

        // Response headers, byte-at-a-time until CRLFCRLF (never over-read
        // into the frame stream).
        val inp = s.getInputStream()
        val head = ByteArrayOutputStream()
        var matched = 0
        // matched counts progress through CRLFCRLF: even counts expect CR, odd ones LF, and a
        // stray CR restarts at 1. For example, CR CR LF CR LF ends at 4.
        while (matched < 4) {
            val b = inp.read()
            if (b < 0) throw Exception("eof in headers")
            head.write(b)
            matched = when {
                b == '\r'.code && matched % 2 == 0 -> matched + 1
                b == '\r'.code -> 1
                b == '\n'.code && matched % 2 == 1 -> matched + 1
                else -> 0
            }
        }
        val text = head.toString("UTF-8")
        val first = text.lineSequence().firstOrNull() ?: ""
        if (!first.contains(" 101")) {
            throw Exception("WS refused: $first")
        }
        // The handshake is only valid if Sec-WebSocket-Accept equals
        // base64(SHA-1(key + GUID)); anything else is rejected.
        val expectedAccept = Base64.encodeToString(
            MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
            Base64.NO_WRAP)
        // Header names are case-insensitive in HTTP, hence the ignoreCase match.
        val accept = text.lineSequence()
            .firstOrNull { it.startsWith("sec-websocket-accept:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()
        // MessageDigest.isEqual compares without returning early on the first differing byte.
        if (accept == null ||
            !MessageDigest.isEqual(accept.toByteArray(), expectedAccept.toByteArray())) {
            try { s.close() } catch (e: Exception) {}
            throw Exception("WS: bad Sec-WebSocket-Accept")
        }
    }

    /** Read frames until the socket dies: text → JSON → listener (on the
     *  main thread); ping → pong; close → throw. Text and continuation
     *  (op 0) frames are joined until FIN. */
    private fun readLoop() {
        val inp = socket?.getInputStream() ?: throw Exception("no socket")
        // Text collected so far for a fragmented message — null when nothing buffered.
        var fragText: StringBuilder? = null
        while (!stopped) {
            val b0 = inp.read(); if (b0 < 0) throw Exception("eof")
            val fin = (b0 and 0x80) != 0
            val op = b0 and 0x0F
            val b1 = inp.read(); if (b1 < 0) throw Exception("eof")
            // The mask bit is dropped; server frames are unmasked under RFC 6455.
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) {
                len = (((inp.read() and 0xFF) shl 8) or (inp.read() and 0xFF)).toLong()
            } else if (len == 127L) {
                len = 0L
                for (i in 0 until 8) len = (len shl 8) or (inp.read() and 0xFF).toLong()
            }
            // An 8-byte length with its top bit set goes negative; anything over Int.MAX_VALUE
            // cannot fit a ByteArray.
            if (len < 0L || len > Int.MAX_VALUE.toLong()) throw Exception("bad frame length")
            val payload = readPayload(inp, len.toInt())
            when (op) {
                0x0, 0x1 -> {
                    val buf = fragText ?: StringBuilder().also { fragText = it }
                    buf.append(String(payload, Charsets.UTF_8))
                    if (fin) {
                        val full = buf.toString()
                        fragText = null
                        try {
                            val msg = JSONObject(full)
                            mainHandler.post { listener.onWsMessage(msg) }
                        } catch (e: Exception) { /* malformed message: drop */ }
                    }
                }
                // Throwing ends readLoop; loop() then reconnects with backoff unless stopped.
                0x8 -> throw Exception("closed")
                // The pong echoes the ping payload, as RFC 6455 requires.
                0x9 -> sendFrame(0xA, payload) // ping → pong
                // Other opcodes: ignore.
            }
        }
    }

    /** Reads exactly [len] payload bytes, growing the buffer only as data
     *  actually arrives. */
    private fun readPayload(inp: InputStream, len: Int): ByteArray {
        val buf = ByteArrayOutputStream(minOf(len, 8192))
        val chunk = ByteArray(8192)
        var left = len
        while (left > 0) {
            val n = inp.read(chunk, 0, minOf(left, chunk.size))
            if (n < 0) throw Exception("eof")
            buf.write(chunk, 0, n)
            left -= n
        }
        return buf.toByteArray()
    }

    /** Sends a JSON text frame, off the caller's thread. */
    fun send(obj: JSONObject) {
        ioPool.execute {
            // A send with no socket is dropped, not queued.
            try { sendFrame(0x1, obj.toString().toByteArray()) } catch (e: Exception) {}
        }
    }

    private fun sendFrame(op: Int, payload: ByteArray) {
        val o = out ?: throw Exception("no socket")
        // Client frames must be masked, with a fresh 4-byte mask per frame.
        val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
        val head = ByteArrayOutputStream()
        head.write(0x80 or op)
        when {
            // 0x80 is the mask bit. Worked: a 200-byte payload gives 0xFE then 0x00 0xC8.
            payload.size < 126 -> head.write(0x80 or payload.size)
            payload.size < 65536 -> {
                head.write(0x80 or 126)
                head.write(payload.size shr 8); head.write(payload.size)
            }
            else -> {
                head.write(0x80 or 127)
                for (i in 0 until 8) head.write((payload.size.toLong() shr (56 - i * 8)).toInt())
            }
        }
        head.write(mask)
        val masked = ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }
        // Locked on the stream so a pong from the read thread and a send from the pool never
        // interleave bytes.
        synchronized(o) { o.write(head.toByteArray()); o.write(masked); o.flush() }
    }
}
