package com.mibevan.board

import org.json.JSONArray
import org.json.JSONObject

class User(val j: JSONObject) {
    val id: String = j.s("id")
    val username: String = j.s("username")
    val displayName: String = j.s("display_name", j.s("username"))
    val avatarColor: String = j.s("avatar_color", "#FF3B30")
    val avatarUrl: String? = j.sn("avatar_url")
    val bannerUrl: String? = j.sn("banner_url")
    val plus: Boolean = j.b("plus")
    val plusPlan: String? = j.sn("plus_plan")
    val status: String = j.s("status", "online")
    val gameStatus: String = j.s("game_status")
    val bio: String = j.s("bio")
    /**
     * A getter, so each read reflects the current contents of j; the vals above are fixed at
     * construction.
     */
    val youFollow: Boolean get() = j.b("you_follow")
    val lastSeen: Long = j.l("last_seen")
    val createdAt: Long = j.l("created_at")

    /** Presence from the nested presence block, then a plain presence
     *  string, else the stored status — which counts as offline once
     *  last_seen is more than two minutes old. */
    fun presence(): String {
        val pb = if (j.isNull("presence")) null else j.optJSONObject("presence")
        // An empty presence object falls through to the checks below instead of returning.
        if (pb != null && pb.length() > 0) {
            val p = pb.s("presence")
            if (p.isNotBlank()) return p
        }
        if (j.has("presence") && !j.isNull("presence") && j.opt("presence") is String) {
            val p = j.s("presence")
            if (p.isNotBlank()) return p
        }
        if (status == "offline") return "offline"
        // Worked: last_seen 90 s ago keeps the status, 150 s ago gives offline; a last_seen of 0
        // always reads offline.
        return if (System.currentTimeMillis() - lastSeen < 120_000L) status else "offline"
    }

    /** The room the user is in, read from the presence block when present;
     *  null when absent or empty. */
    val inRoom: JSONObject?
        get() {
            val pb = if (j.isNull("presence")) null else j.optJSONObject("presence")
            // When a presence block exists, in_room is read only from it, never from the top
            // level.
            val src = pb ?: j
            if (src.isNull("in_room")) return null
            return src.optJSONObject("in_room")?.takeIf { it.length() > 0 }
        }

    val presenceGame: String
        get() {
            val pb = if (j.isNull("presence")) null else j.optJSONObject("presence")
            // s returns a non-null String, so presence_game is used only when there is no presence
            // block, even if game is blank there.
            return pb?.s("game") ?: j.s("presence_game")
        }

    /**
     * Null, not zero, when the count is missing or JSON null.
     */
    val followingCount: Int?
        get() = if (!j.isNull("following_count")) j.i("following_count") else null

    val followersCount: Int?
        get() = if (!j.isNull("followers_count")) j.i("followers_count") else null

    val friendsCount: Int?
        get() = if (!j.isNull("friends_count")) j.i("friends_count") else null

    /** Arrives either as an object or as a JSON-encoded string. */
    val platformIds: JSONObject
        get() = when (val raw = j.opt("platform_ids")) {
            is JSONObject -> raw
            is String -> try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
            else -> JSONObject()
        }

    val rank: String get() = j.s("rank")

    /** Arrives either as an array or as a JSON-encoded string. */
    val gamesShelf: List<JSONObject>
        get() {
            val arr: JSONArray? = when (val raw = j.opt("games_shelf")) {
                is JSONArray -> raw
                is String -> try { JSONArray(raw) } catch (e: Exception) { null }
                else -> null
            }
            return arr?.objs() ?: emptyList()
        }
}
