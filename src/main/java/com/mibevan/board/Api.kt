/*
 * Sends blocking HTTP requests through HttpURLConnection and turns the replies into JSONObjects or
 * ApiExceptions. rawText does the work for plain calls and raw parses its text. request, upload
 * and uploadStream run on ioPool and post every result or error to their callback through
 * mainHandler. Each request carries the Session token as a Bearer header when the token is
 * non-empty. Failed HTTP replies become an ApiException holding the status, while other failures
 * on the worker path get status 0. flushQueue drains the pins queued in Session and queues again
 * those that fail.
 */
package com.mibevan.board

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Thin HTTP client over the board REST API (blocking calls, callback results). */
object Api {

    fun raw(method: String, path: String, body: JSONObject? = null): JSONObject {
        val text = rawText(method, path, body)
        // An empty body, such as a 204 reply, yields an empty object instead of a parse failure;
        // any other non-JSON text makes JSONObject throw.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /** [raw]'s call, answering with the body as text (a plain-text export, say). */
    fun rawText(method: String, path: String, body: JSONObject? = null): String {
        val url = URL(K.API + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("User-Agent", "Corkwall-Android/1.2")
            if (Session.token.isNotEmpty()) setRequestProperty("Authorization", "Bearer ${Session.token}")
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The body is sent as UTF-8 JSON, and use closes the output stream before the status
            // is read.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // Error bodies come from errorStream, which can be null; a null stream gives empty text.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
        if (code !in 200..299) {
            // Takes the server's error field if the body is JSON, else an empty string; e.g. a 403
            // with {"error":"x"} throws ApiException(friendlyError("x", 403), 403).
            val rawMsg = try { JSONObject(text).s("error", "") } catch (_: Exception) { "" }
            throw ApiException(friendlyError(rawMsg, code), code)
        }
        return text
    }

    /** multipart/form-data upload of a single in-memory file; the JSON response goes to cb. */
    fun upload(path: String, bytes: ByteArray, filename: String, mime: String, cb: (JSONObject?, ApiException?) -> Unit) {
        ioPool.execute {
            try {
                // The boundary is the current millisecond time in hex after a fixed prefix, so it
                // differs between calls made at different moments.
                val boundary = "----corkwall" + System.currentTimeMillis().toString(16)
                val conn = (URL(K.API + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 120000
                    doOutput = true
                    setRequestProperty("User-Agent", "Corkwall-Android/1.2")
                    if (Session.token.isNotEmpty()) setRequestProperty("Authorization", "Bearer ${Session.token}")
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                }
                conn.outputStream.use { out ->
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\nContent-Type: $mime\r\n\r\n".toByteArray(Charsets.UTF_8))
                    // The whole file is written from memory between the part header and the
                    // closing boundary.
                    out.write(bytes)
                    out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
                if (code !in 200..299) {
                    val rawMsg = try { JSONObject(text).s("error", "") } catch (_: Exception) { "" }
                    throw ApiException(friendlyError(rawMsg, code), code)
                }
                val res = JSONObject(text)
                mainHandler.post { cb(res, null) }
            } catch (e: ApiException) {
                mainHandler.post { cb(null, e) }
            } catch (e: Exception) {
                // Failures other than ApiException, such as I/O errors or an unparsable reply,
                // reach cb with status 0 and the exception message when there is one.
                mainHandler.post { cb(null, ApiException(e.message ?: "upload failed", 0)) }
            }
        }
    }

    /** Streaming multipart upload: the bytes are piped from the source to the
     *  network through a 64 KiB buffer instead of being held in memory.
     *  `openStream` is called on the worker thread. */
    fun uploadStream(
        path: String,
        openStream: () -> java.io.InputStream?,
        filename: String,
        mime: String,
        cb: (JSONObject?, ApiException?) -> Unit,
    ) {
        ioPool.execute {
            try {
                val boundary = "----corkwall" + System.currentTimeMillis().toString(16)
                val conn = (URL(K.API + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 300000
                    doOutput = true
                    // Chunked mode lets the body go out as it is written instead of being buffered
                    // whole to work out a length.
                    setChunkedStreamingMode(64 * 1024)
                    setRequestProperty("User-Agent", "Corkwall-Android/1.2")
                    if (Session.token.isNotEmpty()) setRequestProperty("Authorization", "Bearer ${Session.token}")
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                }
                // The source is opened on the worker after the connection is set up but before any
                // body bytes are written; a null stream ends the call with status 0.
                val input = openStream() ?: throw ApiException("couldn't read the file", 0)
                input.use { ins ->
                    conn.outputStream.use { out ->
                        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\nContent-Type: $mime\r\n\r\n".toByteArray(Charsets.UTF_8))
                        val buf = ByteArray(64 * 1024)
                        // Copies up to 64 KiB per read until read returns -1; a read of 0 bytes
                        // writes nothing and loops again.
                        while (true) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                        }
                        out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                    }
                }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
                if (code !in 200..299) {
                    val rawMsg = try { JSONObject(text).s("error", "") } catch (_: Exception) { "" }
                    throw ApiException(friendlyError(rawMsg, code), code)
                }
                val res = JSONObject(text)
                mainHandler.post { cb(res, null) }
            } catch (e: ApiException) {
                mainHandler.post { cb(null, e) }
            } catch (e: Exception) {
                mainHandler.post { cb(null, ApiException(e.message ?: "upload failed", 0)) }
            }
        }
    }

    /** Run an API call off the main thread; deliver JSON / error back on the main thread. */
    fun request(method: String, path: String, body: JSONObject? = null, cb: (JSONObject?, ApiException?) -> Unit) {
        ioPool.execute {
            try {
                // raw blocks on the worker, not the caller; its result or error reaches cb only
                // through mainHandler.
                val res = raw(method, path, body)
                mainHandler.post { cb(res, null) }
            } catch (e: ApiException) {
                mainHandler.post { cb(null, e) }
            } catch (e: Exception) {
                mainHandler.post { cb(null, ApiException(e.message ?: "network error", 0)) }
            }
        }
    }

    @Volatile
    var online: Boolean = true

    /** Send the queued pins. Re-queues failures. */
    fun flushQueue(onDone: (Int) -> Unit) {
        // An empty queue calls onDone(0) at once on the caller's thread, without using a worker.
        val items = Session.queue()
        if (items.length() == 0) { onDone(0); return }
        // Take the whole queue at once; failed pins are queued again below.
        val pending = Session.dequeueAll()
        ioPool.execute {
            var sent = 0
            val failed = ArrayList<Pair<String, JSONObject>>()
            for ((bid, body) in pending) {
                // Each pin is posted on its own, so one failure doesn't stop the rest.
                try { raw("POST", "/boards/$bid/pins", body); sent++ }
                catch (_: Exception) { failed.add(bid to body) }
            }
            // Failures are queued again only after every pin has been tried, so none is retried
            // within the same flush; onDone gets only the count sent.
            for ((bid, body) in failed) Session.enqueue(bid, body)
            mainHandler.post { onDone(sent) }
        }
    }
}
