// Stand-in for the board's server (see Http.kt): new pins from the composer.
package corkly.server

import org.json.JSONArray
import org.json.JSONObject

fun composerRoutes() {
    // Any type, by a member who is not muted; the words checked are the title, body and poll options.
    route("POST", "/boards/{bid}/pins") { c ->
        val bid = c.p("bid")
        val type = c.str("type")
        val data = c.body.optJSONObject("data") ?: JSONObject()
        val options = (data.optJSONArray("options") ?: runCatching { JSONArray(data.optString("options")) }.getOrNull() ?: JSONArray())
            .let { o -> (0 until o.length()).map { o.optString(it) } }
        Db.requirePoster(bid, c.meId, (listOf(c.str("title"), c.str("body")) + options).joinToString("\n"))
        // A gathering without a time is a draft until the host sets one.
        val draft = type == "gathering" && data.optLong("starts_at") == 0L
        val p = Db.newPin(bid, c.me, type, c.str("title"), c.str("body"), data, if (draft) "draft" else "active")
        when (type) {
            "lfg" -> p.put("slots", arr((1..data.optInt("slots_total", 4).coerceAtLeast(1)).map { obj("claimed_by" to null) })).put("waitlist", JSONArray())
            "poll" -> p.put("results", arr(options.map { obj("option" to it, "votes" to 0, "users" to JSONArray()) }))
            "gathering" -> p.put("roster", JSONArray())
            "booth" -> p.put("occupants", 0).put("occupants_list", JSONArray())
        }
        StandIn.toBoard(bid, obj("t" to "pin.created", "board_id" to bid, "pin_id" to p.getString("id")))
        obj("pin" to Db.pinView(p, c.meId))
    }
}
