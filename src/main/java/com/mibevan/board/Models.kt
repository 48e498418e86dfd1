package com.mibevan.board

import java.time.Instant
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

val GENRES = listOf("FPS","Co-op","Raids","Chill","RPG","Fighting","Racing","Sports","Strategy","Horror","Sandbox","Party")
val PLATFORMS = listOf("PC","PlayStation","Xbox","Switch","Mobile")

fun JSONObject.s(k: String, d: String = ""): String {
    // opt returns JSONObject.NULL for an explicit null, whose toString is "null", so it is mapped
    // to the default too. Numbers and booleans come back as their text.
    val v = opt(k); return if (v == null || v == JSONObject.NULL) d else v.toString()
}
fun JSONObject.sn(k: String): String? {
    val v = opt(k); return if (v == null || v == JSONObject.NULL) null else v.toString()
}
/**
 * isNull is true both for a missing key and for JSON null, so either gives d. Values that cannot
 * be converted also give d.
 */
fun JSONObject.i(k: String, d: Int = 0) = if (isNull(k)) d else optInt(k, d)
fun JSONObject.l(k: String, d: Long = 0L) = if (isNull(k)) d else optLong(k, d)
fun JSONObject.b(k: String, d: Boolean = false) = if (isNull(k)) d else optBoolean(k, d)
/**
 * Never null: a missing, null or wrong-typed field yields a fresh empty object, so callers can
 * chain reads.
 */
fun JSONObject.o(k: String): JSONObject = if (isNull(k)) JSONObject() else (optJSONObject(k) ?: JSONObject())
fun JSONObject.a(k: String): JSONArray = if (isNull(k)) JSONArray() else (optJSONArray(k) ?: JSONArray())

fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/** Reads a list field that may come back as a real array OR as a JSON
 *  array serialized into a string. */
fun JSONObject.stringList(k: String): List<String> {
    val arr = when (val raw = opt(k)) {
        is JSONArray -> raw
        is String -> try { JSONArray(raw) } catch (e: Exception) { null }
        else -> null
    } ?: return emptyList()
    return arr.strings()
}
/**
 * Blank entries are dropped, so the result can be shorter than the array.
 */
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/** One-line presence text for a user. */
fun User.presenceLine(): String {
    val p = presence()
    // Checked before inRoom, so an offline user still listed in a room shows "Last seen". lastSeen
    // of 0 means unknown.
    if (p == "offline") return if (lastSeen != 0L) "Last seen " + K.relTime(lastSeen).lowercase(Locale.ROOT) else "Offline"
    if (inRoom != null) return "In a Room"
    // presenceGame wins whenever it is non-blank. gameStatus is only the fallback.
    val g = presenceGame.ifBlank { gameStatus }
    return when (p) {
        "online" -> if (g.isNotBlank()) "In game: $g" else "Online"
        "dnd" -> "Do not disturb"
        "idle" -> "Away"
        else -> if (lastSeen != 0L) "Last seen " + K.relTime(lastSeen).lowercase(Locale.ROOT) else "Offline"
    }
}

/** Key for the presence dot; a user in a room shows as "booth". */
fun User.presenceDotKey(): String = when {
    // Order matters: offline beats booth, and booth beats online, dnd and idle.
    presence() == "offline" -> "offline"
    inRoom != null -> "booth"
    presence() == "online" -> "online"
    presence() == "dnd" -> "dnd"
    presence() == "idle" -> "idle"
    else -> "offline"
}

/**
 * Only exactly 1 takes the singular, so plural(0, "slot") gives "0 slots".
 */
fun plural(n: Int, singular: String, pluralForm: String = singular + "s"): String =
    "$n " + (if (n == 1) singular else pluralForm)

/** Total slots, falling back to "slots" when "slots_total" is missing or not positive. */
fun JSONObject.slotsTotal(): Int {
    val t = i("slots_total")
    // A slots_total of 0 or below falls back to "slots", which may itself be 0.
    return if (t > 0) t else i("slots")
}

/** A poll's option texts: results[].option when present, otherwise
 *  data.options (an array, or an array serialized into a string). */
fun pollOptionTexts(pin: Pin): List<String> {
    val res = pin.j.a("results").objs()
    // Entries without an option are kept as "", unlike the data.options path, which drops blanks.
    if (res.isNotEmpty()) return res.map { it.s("option") }
    val arr = when (val raw = pin.data.opt("options")) {
        is JSONArray -> raw
        is String -> try { JSONArray(raw) } catch (e: Exception) { null }
        else -> null
    } ?: return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        when (val o = arr.opt(i)) {
            is JSONObject -> o.s("text", o.s("option"))
            is String -> o
            else -> null
        }.takeIf { it?.isNotBlank() == true }
    }
}

/** Accepts the same timestamp as a number (epoch ms) or an ISO string. */
fun JSONObject.epochMs(k: String): Long {
    if (isNull(k)) return 0L
    val v = opt(k)
    return when (v) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: try {
            Instant.parse(v).toEpochMilli()
        } catch (e: Exception) { 0L }
        else -> 0L
    }
}

/** Show-up notation: "87% · 34 of 39" when attended and committed are given,
 *  bare "87%" otherwise, and "No shows yet" when score is null. */
fun showedUpText(score: Int?, attended: Int? = null, committed: Int? = null): String {
    if (score == null) return "No shows yet"
    return if (attended != null && committed != null) "$score% · $attended of $committed"
    else "$score%"
}

/** showed_up arrives either as a bare number (0..1 ratio or 1..100 score) or
 *  as an object with score/attended/committed.
 *  null = field absent or unreadable; "No shows yet" = present but null. */
fun showedUpLabel(row: JSONObject, key: String = "showed_up"): String? {
    if (!row.has(key)) return null
    if (row.isNull(key)) return showedUpText(null)
    val v = row.opt(key)
    if (v is JSONObject) {
        // Each part may be null on its own. A null score gives "No shows yet" even when the counts
        // are present.
        val score = if (v.isNull("score")) null else v.i("score")
        val att = if (v.isNull("attended")) null else v.i("attended")
        val com = if (v.isNull("committed")) null else v.i("committed")
        return showedUpText(score, att, com)
    }
    // The -1.0 fallback lies outside both ranges below, so unreadable values give null.
    val su = row.optDouble(key, -1.0)
    return when {
        // 1.0 matches here first and gives 100%. 0.875 truncates to 87%.
        su in 0.0..1.0 -> showedUpText((su * 100).toInt())
        // Truncates rather than rounds, so 42.9 shows as 42%.
        su in 1.0..100.0 -> showedUpText(su.toInt())
        else -> null
    }
}
