/*
 * Wraps a board's JSONObject and reads its fields once at construction, with defaults for icon
 * color, role and visibility; automodWords is recomputed on each read.
 */
package com.mibevan.board

import org.json.JSONObject

class Board(val j: JSONObject) {
    val id = j.s("id"); val name = j.s("name"); val ownerId = j.s("owner_id")
    val iconColor = j.s("icon_color", "#FF3B30"); val rules = j.s("rules")
    val description = j.s("description"); val bannerUrl = j.s("banner_url")
    val isHome = j.i("is_home") == 1; val role = j.s("role", "member")
    val visibility = j.s("visibility", "private")
    val game = j.s("game")
    /**
     * When games is empty, a non-blank game gives a one-item list, e.g. game "chess" with no games
     * yields ["chess"].
     */
    val games = j.stringList("games").ifEmpty { if (game.isNotBlank()) listOf(game) else emptyList() }
    val platforms = j.stringList("platforms")
    val genre = j.s("genre")
    val memberCount = j.i("member_count"); val roomNow = j.i("room_now")
    val onlineCount = j.i("online_count")
    val joinMode = j.s("join_mode")
    // Per-board moderation: banned words from the board's automod settings (object or JSON string).
    val automodWords: List<String>
        get() {
            // automod may be an object or a JSON-encoded string; anything else, or text that fails
            // to parse, yields an empty list.
            val am = j.opt("automod")
            val o = when (am) {
                is JSONObject -> am
                is String -> try { JSONObject(am) } catch (_: Exception) { null }
                else -> null
            } ?: return emptyList()
            return o.stringList("banned_words")
        }
    // Pro if the "pro" flag is true or 1.
    val pro = j.b("pro") || j.i("pro") == 1
}
