// Stand-in for the board's server, which cannot be had here: a small HTTPS + websocket server on
// localhost that serves the REST API, uploads and the realtime socket the app calls, with
// in-memory state and real rules. NanoHTTPD carries HTTP, TLS and the websocket; the endpoint
// logic lives in the *Routes.kt files beside this one.
package corkly.server

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** A refusal: answered as `{error}` with [status]. */
class Http(val status: Int, msg: String) : Exception(msg)

fun fail(status: Int, msg: String): Nothing = throw Http(status, msg)

/** A text or binary reply other than JSON (media, exports). */
class Raw(val mime: String, val bytes: ByteArray)

/** One request as a route sees it. */
class Call(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val bytes: ByteArray,
    val token: String,
) {
    val body: JSONObject by lazy {
        val t = String(bytes, Charsets.UTF_8)
        if (t.isBlank()) JSONObject() else try { JSONObject(t) } catch (_: Exception) { fail(400, "bad json") }
    }
    /** The signed-in caller, or 401. */
    val me: JSONObject by lazy { Db.userByToken(token) ?: fail(401, "unauthorized") }
    val meId: String get() = me.getString("id")
    fun p(name: String): String = params[name] ?: ""
    fun q(name: String): String = query[name] ?: ""
    fun str(name: String): String = body.optString(name, "").let { if (body.isNull(name)) "" else it }
}

/** A multipart/form-data file part. */
class Part(val filename: String, val mime: String, val bytes: ByteArray)

class Route(val method: String, pattern: String, val handler: (Call) -> Any?) {
    private val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    private val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
    fun match(m: String, path: String): Map<String, String>? {
        if (m != method) return null
        val r = regex.find(path) ?: return null
        return names.zip(r.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
    }
}

private val routes = CopyOnWriteArrayList<Route>()

fun route(method: String, pattern: String, handler: (Call) -> Any?) { routes.add(Route(method, "/api$pattern", handler)) }

/** The open sockets: each belongs to a user and the hub it was opened for. */
class Socket(session: NanoHTTPD.IHTTPSession, val userId: String, val boardId: String) : NanoWSD.WebSocket(session) {
    override fun onOpen() {}
    override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, remote: Boolean) { StandIn.sockets.remove(this) }
    override fun onMessage(frame: NanoWSD.WebSocketFrame) {
        try { StandIn.onSocketMessage(this, JSONObject(frame.textPayload)) } catch (_: Exception) { }
    }
    override fun onPong(frame: NanoWSD.WebSocketFrame?) {}
    override fun onException(e: java.io.IOException?) { StandIn.sockets.remove(this) }
    fun push(o: JSONObject) { try { send(o.toString()) } catch (_: Exception) { StandIn.sockets.remove(this) } }
}

object StandIn {
    val sockets = CopyOnWriteArrayList<Socket>()
    /** Requests being answered right now. */
    val busy = java.util.concurrent.atomic.AtomicInteger()
    /** Handlers for messages the app sends over the socket, by their "t". */
    val socketHandlers = HashMap<String, (Socket, JSONObject) -> Unit>()
    /** A passing server fault: the next request to a path is answered with this status, once. */
    val faults = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private var server: NanoWSD? = null
    var origin = ""
        private set

    fun onSocketMessage(s: Socket, msg: JSONObject) { socketHandlers[msg.optString("t")]?.invoke(s, msg) }

    fun toBoard(boardId: String, o: JSONObject) = sockets.filter { it.boardId == boardId }.forEach { it.push(o) }
    fun toUser(userId: String, o: JSONObject) = sockets.filter { it.userId == userId }.forEach { it.push(o) }

    /**
     * Starts the server once per JVM on a free port (or [port]) with the keystore at [keystore],
     * and points the app at it through the corkly.origin system property. After [stop] it starts
     * again on the same port with its state kept.
     */
    @Synchronized
    fun start(keystore: String = "stubs/server/localhost.p12", port: Int = 0): String {
        if (server != null) return origin
        if (origin.isEmpty()) { allowPatch(); registerAll() }
        val ks = KeyStore.getInstance("PKCS12")
        File(keystore).inputStream().use { ks.load(it, "corkly".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "corkly".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val free = when {
            origin.isNotEmpty() -> origin.substringAfterLast(':').toInt()
            port != 0 -> port
            else -> java.net.ServerSocket(0).use { it.localPort }
        }
        val s = object : NanoWSD("localhost", free) {
            override fun openWebSocket(h: NanoHTTPD.IHTTPSession): NanoWSD.WebSocket {
                val user = Db.userByToken(h.parms["token"] ?: "")
                val sock = Socket(h, user?.getString("id") ?: "", h.parms["board"] ?: "")
                if (user != null) sockets.add(sock)
                return sock
            }
            override fun serveHttp(h: NanoHTTPD.IHTTPSession): NanoHTTPD.Response = serve0(h)
            override fun useGzipWhenAccepted(r: NanoHTTPD.Response?) = false
        }
        s.makeSecure(tls.serverSocketFactory, null)
        s.start(0, true)
        server = s
        origin = "https://localhost:$free"
        System.setProperty("corkly.origin", origin)
        return origin
    }

    /** Takes the server off the network (the app then has no connection to it). */
    @Synchronized
    fun stop() {
        server?.stop()
        server = null
        sockets.forEach { try { it.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "", false) } catch (_: Exception) { } }
        sockets.clear()
    }

    private fun registerAll() {
        Db.seed()
        coreRoutes(); homeRoutes(); feedRoutes(); socialRoutes(); squadRoutes(); accountRoutes(); adminRoutes(); adminToolsRoutes(); composerRoutes(); boothRoutes()
    }

    /**
     * The JVM's HttpURLConnection refuses PATCH, which Android's accepts and the app sends; the
     * host that runs the app here lets it through, as a device would.
     */
    private fun allowPatch() {
        try {
            val f = HttpURLConnection::class.java.getDeclaredField("methods")
            f.isAccessible = true
            @Suppress("UNCHECKED_CAST") val m = f.get(null) as Array<String>
            if ("PATCH" !in m) m[m.indexOf("TRACE")] = "PATCH"
        } catch (_: Exception) { }
    }

    private fun serve0(h: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        busy.incrementAndGet()
        try { return serve1(h) } finally { busy.decrementAndGet() }
    }

    private fun serve1(h: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val method = h.method.name
        val bytes = readBody(h)
        val headers = h.headers
        val token = (headers["authorization"] ?: "").removePrefix("Bearer ").trim()
        val query = h.parms.toMap()
        faults.remove(h.uri)?.let { return json(it, JSONObject().put("error", "The server is busy. Try again.")) }
        for (r in routes) {
            val params = r.match(method, h.uri) ?: continue
            val call = Call(method, h.uri, params, query, headers, bytes, token)
            return try {
                val out = synchronized(Db) { r.handler(call) }
                when (out) {
                    is Raw -> NanoHTTPD.newFixedLengthResponse(status(200), out.mime, out.bytes.inputStream(), out.bytes.size.toLong())
                    is JSONObject -> json(200, out)
                    else -> json(200, JSONObject())
                }
            } catch (e: Http) {
                json(e.status, JSONObject().put("error", e.message))
            } catch (e: Exception) {
                json(500, JSONObject().put("error", e.toString()))
            }
        }
        return json(404, JSONObject().put("error", "not found"))
    }

    private fun json(code: Int, o: JSONObject): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(status(code), "application/json", o.toString())

    private fun status(code: Int) = object : NanoHTTPD.Response.IStatus {
        override fun getDescription() = "$code Status"
        override fun getRequestStatus() = code
    }

    /** The whole request body: by Content-Length, or chunk by chunk for a streamed upload. */
    private fun readBody(h: NanoHTTPD.IHTTPSession): ByteArray {
        val ins = h.inputStream
        val len = h.headers["content-length"]?.toLongOrNull()
        if (len != null) return readN(ins, len.toInt())
        if (h.headers["transfer-encoding"]?.contains("chunked", true) != true) return ByteArray(0)
        val out = ByteArrayOutputStream()
        while (true) {
            val size = readLine(ins).substringBefore(';').trim().toInt(16)
            if (size == 0) { readLine(ins); break }
            out.write(readN(ins, size))
            readLine(ins)
        }
        return out.toByteArray()
    }

    private fun readN(ins: InputStream, n: Int): ByteArray {
        val b = ByteArray(n); var off = 0
        while (off < n) { val r = ins.read(b, off, n - off); if (r < 0) break; off += r }
        return b
    }

    private fun readLine(ins: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = ins.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }
}

/** The "file" part of a multipart/form-data body. */
fun Call.filePart(): Part {
    val ct = headers["content-type"] ?: ""
    val boundary = ct.substringAfter("boundary=", "").trim('"')
    if (boundary.isEmpty()) fail(400, "bad upload")
    val text = String(bytes, Charsets.ISO_8859_1)
    val start = text.indexOf("--$boundary")
    val headEnd = text.indexOf("\r\n\r\n", start)
    val end = text.indexOf("\r\n--$boundary", headEnd)
    if (start < 0 || headEnd < 0 || end < 0) fail(400, "bad upload")
    val head = text.substring(start, headEnd)
    val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "file"
    val mime = Regex("Content-Type:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "application/octet-stream"
    return Part(name, mime, bytes.copyOfRange(headEnd + 4, end))
}

fun arr(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }
fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().also { o -> kv.forEach { o.put(it.first, it.second ?: JSONObject.NULL) } }
