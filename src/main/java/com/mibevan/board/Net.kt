/*
 * Holds a main-thread handler and a shared thread pool, and turns raw server error text plus an
 * HTTP status into a message a user can read. friendlyError checks known error strings first; only
 * text that matches none of them is judged by the status code.
 */
package com.mibevan.board

import android.os.Handler
import android.os.Looper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runnables posted to this handler run on the Android main thread.
 */
internal val mainHandler = Handler(Looper.getMainLooper())
/**
 * A cached pool creates threads on demand and reuses idle ones.
 */
internal val ioPool: ExecutorService = Executors.newCachedThreadPool()

/** Maps machine error strings to plain language. Messages that match none of
 *  them fall back by HTTP code where needed, otherwise pass through. */
internal fun friendlyError(raw: String, code: Int): String {
    var m = raw.trim()
    when {
        m == "bad credentials" -> m = "That username and password do not match."
        m == "forbidden" -> m = "You can't do that here."
        m == "unauthorized" -> m = "Sign in again."
        m.contains("rate limited", true) -> m = "Slow down a moment."
        m == "not found" || m == "not a member" || m == "not a gathering"
                || m == "not a challenge" || m == "not an LFG pin" || m == "not a room" ->
            m = "That is not there anymore."
        // Catches leftover technical text, such as "name required" or anything containing "_id",
        // and replaces it with a generic retry message.
        m.startsWith("HTTP ") || m.startsWith("bad ") || m.endsWith(" required")
                || m.contains("[]") || m.contains("_id") || m.contains("bootstrap")
                || m == "stripe_error" || m == "stripe_not_configured"
                || m == "stripe_price_not_configured" || m == "calls_not_configured" ->
            m = "That did not work. Try again."
        else -> when (code) {
            // For 403 and 404, text of two characters or fewer is replaced, and longer text passes
            // through; for example, raw "" with code 404 gives "That is not there anymore."
            403 -> if (m.isBlank() || m.length < 3) m = "You can't do that here."
            401 -> m = "Sign in again."
            404 -> if (m.isBlank() || m.length < 3) m = "That is not there anymore."
            429 -> m = "Slow down a moment."
            else -> if (m.isBlank()) m = "That did not work. Try again."
        }
    }
    return m
}
