/*
 * Persists this device's settings and app state in one private SharedPreferences file, exposing
 * each key as a property or a small getter and setter pair. init must run before any other member,
 * because every accessor goes through the lateinit prefs. Every write uses apply(), so it is
 * queued asynchronously rather than committed before returning. Beyond scalar settings it keeps a
 * JSON-encoded offline pin queue, string sets of saved pins and muted authors, and per-user
 * checklist and volume keys built by string concatenation.
 */
package com.mibevan.board

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Session {
    /**
     * Reading any property before init(ctx) throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences
    fun init(ctx: Context) { prefs = ctx.getSharedPreferences("mibevan", Context.MODE_PRIVATE) }

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()
    var userId: String
        get() = prefs.getString("user_id", "") ?: ""
        set(v) = prefs.edit().putString("user_id", v).apply()
    var boardId: String
        get() = prefs.getString("board_id", "") ?: ""
        set(v) = prefs.edit().putString("board_id", v).apply()

    /** Callout is ON by default unless the user turned it off (per device) */
    var calloutDefault: Boolean
        get() = prefs.getBoolean("callout_default", true)
        set(v) = prefs.edit().putBoolean("callout_default", v).apply()

    /** Whether the booth-mode primer has been accepted */
    var boothPrimed: Boolean
        get() = prefs.getBoolean("booth_primed", false)
        set(v) = prefs.edit().putBoolean("booth_primed", v).apply()

    /**
     * The key keeps only the text after the last dot, so "android.permission.CAMERA" maps to
     * "perm_asked_CAMERA", and two permissions with the same final segment share one flag.
     */
    fun permAsked(perm: String): Boolean = prefs.getBoolean("perm_asked_" + perm.substringAfterLast('.'), false)
    fun markPermAsked(perm: String) = prefs.edit().putBoolean("perm_asked_" + perm.substringAfterLast('.'), true).apply()

    /** Id of the last pull notification that was handled */
    var lastPullNotifId: String
        get() = prefs.getString("last_pull_notif", "") ?: ""
        set(v) = prefs.edit().putString("last_pull_notif", v).apply()

    /** Checklist progress — per device, per user, per key */
    fun checklistKey(k: String) = "checklist_" + userId + "_" + k
    /**
     * The key embeds the current userId, so after userId changes, the flags saved under the old id
     * are no longer read.
     */
    fun getChecklist(k: String): Boolean = prefs.getBoolean(checklistKey(k), false)
    fun setChecklist(k: String, v: Boolean) = prefs.edit().putBoolean(checklistKey(k), v).apply()
    /**
     * Removes every key in the file, including the token, the pin queue, saved pins, muted authors
     * and volumes.
     */
    fun clear() = prefs.edit().clear().apply()

    // ===== offline pin queue =====
    fun queue(): JSONArray = try { JSONArray(prefs.getString("pin_queue", "[]")) } catch (_: Exception) { JSONArray() }
    /**
     * Each call reads the whole stored array, appends one entry holding the board id, the payload
     * and the enqueue time in epoch milliseconds, and writes the whole array back.
     */
    fun enqueue(boardId: String, payload: JSONObject) {
        val q = queue()
        q.put(JSONObject().put("boardId", boardId).put("payload", payload).put("queued_at", System.currentTimeMillis()))
        prefs.edit().putString("pin_queue", q.toString()).apply()
    }
    /**
     * Returns the entries in the order they were queued and then empties the stored queue, so an
     * entry the caller fails to send is gone unless it is enqueued again.
     */
    fun dequeueAll(): List<Pair<String, JSONObject>> {
        val q = queue(); val out = ArrayList<Pair<String, JSONObject>>()
        // Elements that are not JSON objects are skipped.
        for (i in 0 until q.length()) { val e = q.optJSONObject(i) ?: continue; out.add(e.s("boardId") to e.o("payload")) }
        prefs.edit().putString("pin_queue", "[]").apply()
        return out
    }
    fun queuedCount(): Int = queue().length()

    // ===== saved pins =====
    fun savedPins(): MutableSet<String> = (prefs.getStringSet("saved_pins", emptySet()) ?: emptySet()).toMutableSet()
    fun setPinSaved(pinId: String, saved: Boolean) {
        // The set is copied to a mutable set before editing, because a set returned by
        // getStringSet must not be modified in place.
        val s = savedPins()
        if (saved) s.add(pinId) else s.remove(pinId)
        prefs.edit().putStringSet("saved_pins", s).apply()
    }

    // ===== frame style =====
    var frameStyle: String
        get() = prefs.getString("avatar_frame_style", "none") ?: "none"
        set(v) = prefs.edit().putString("avatar_frame_style", v).apply()

    // ===== Per-author controls: mute an author's pins and answers, locally =====
    fun mutedAuthors(): MutableSet<String> = (prefs.getStringSet("muted_authors", emptySet()) ?: emptySet()).toMutableSet()
    fun setAuthorMuted(userId: String, muted: Boolean) {
        // Read, modify and write back, like setPinSaved; removing an id that is not present leaves
        // the set unchanged.
        val s = mutedAuthors()
        if (muted) s.add(userId) else s.remove(userId)
        prefs.edit().putStringSet("muted_authors", s).apply()
    }

    // ===== per-voice volume — 0-200%, local to this device =====
    fun volFor(userId: String): Int = prefs.getInt("vol_" + userId, 100)
    /**
     * The percentage is clamped before storing, so 250 is saved as 200 and -5 as 0; ids with no
     * stored value read as 100.
     */
    fun setVol(userId: String, pct: Int) = prefs.edit().putInt("vol_" + userId, pct.coerceIn(0, 200)).apply()
    /** ptt_mode, "activity" by default */
    var pttMode: String
        get() = prefs.getString("ptt_mode", "activity") ?: "activity"
        set(v) = prefs.edit().putString("ptt_mode", v).apply()
}
