// Stand-in for the board's server (see Http.kt): profiles, follows, blocks, reports, account settings, sessions, Plus.
package corkly.server

import org.json.JSONObject

/** The billing service cannot be had here: checkout never takes a payment and never hands out a key. */
object Billing {
    /** Whether payments are switched on (from the start); when they are, checkout is still declined. */
    @Volatile var live = true
}

fun accountRoutes() {
    fun user(id: String) = Db.users[id] ?: fail(404, "not found")

    route("GET", "/users/{id}") { c ->
        val id = user(c.p("id")).getString("id")
        var attended = 0; var committed = 0
        Db.members.values.forEach { rows -> rows[id]?.let { attended += it.optInt("attended"); committed += it.optInt("committed") } }
        val u = Db.userView(id)!!.put("you_follow", (c.meId to id) in Db.follows)
            .put("followers_count", Db.follows.count { it.second == id }).put("following_count", Db.follows.count { it.first == id })
            .put("friends_count", Db.friends.count { it.first == id })
            .put("showed_up", if (committed == 0) JSONObject.NULL else obj("score" to attended * 100 / committed, "attended" to attended, "committed" to committed))
        obj("user" to u, "friend_state" to Db.friendState(c.meId, id))
    }
    route("POST", "/users/{id}/follow") { c ->
        val id = user(c.p("id")).getString("id")
        if (id == c.meId) fail(400, "You can't follow yourself.")
        if (Db.follows.add(c.meId to id)) Db.notify(id, "follow", obj("by" to c.meId, "by_name" to c.me.getString("display_name")))
        null
    }
    route("DELETE", "/users/{id}/follow") { c -> Db.follows.remove(c.meId to c.p("id")); null }
    route("POST", "/blocks") { c ->
        val id = user(c.str("blocked_id")).getString("id")
        if (id == c.meId) fail(400, "You can't block yourself.")
        Db.blocks.add(c.meId to id)
        null
    }
    route("POST", "/reports") { c ->
        if (c.str("reason").isBlank()) fail(400, "Pick a reason.")
        val t = c.str("target_id")
        val excerpt = when (c.str("kind")) {
            "user" -> user(t).getString("display_name")
            "pin" -> Db.pin(t).optString("title")
            else -> ""
        }
        Db.reports.add(obj("id" to Db.id("r"), "kind" to c.str("kind"), "target_id" to t, "board_id" to c.str("board_id"),
            "reason" to c.str("reason"), "excerpt" to excerpt, "reporter_id" to c.meId, "created_at" to Db.now(), "state" to "open"))
        null
    }

    route("PATCH", "/me") { c ->
        val name = c.str("display_name").trim()
        if (name.isEmpty()) fail(400, "Add a name.")
        if (c.str("status") !in setOf("online", "idle", "dnd")) fail(400, "Pick a status.")
        c.me.put("display_name", name).put("bio", c.str("bio")).put("game_status", c.str("game_status")).put("status", c.str("status"))
        obj("user" to Db.userView(c.me))
    }
    route("POST", "/me/password") { c ->
        if (c.me.getString("password") != c.str("current")) fail(403, "Your current password is wrong.")
        if (c.str("new").length < 6) fail(400, "Use a password of at least 6 characters.")
        c.me.put("password", c.str("new"))
        Db.tokens.entries.removeIf { it.key != c.token && it.value.getString("user_id") == c.meId }
        null
    }
    route("GET", "/sessions") { c ->
        obj("sessions" to arr(Db.tokens.filter { it.value.getString("user_id") == c.meId }
            .map { (t, s) -> obj("id" to s.getString("id"), "device" to s.getString("device"), "last_seen" to s.getLong("last_seen"), "current" to (t == c.token)) }))
    }
    route("DELETE", "/sessions/{id}") { c ->
        val me = c.meId
        if (!Db.tokens.entries.removeIf { it.value.getString("user_id") == me && it.value.getString("id") == c.p("id") }) fail(404, "not found")
        null
    }
    route("DELETE", "/me") { c ->
        val id = c.meId
        Db.users.remove(id)
        Db.tokens.entries.removeIf { it.value.getString("user_id") == id }
        Db.members.values.forEach { it.remove(id) }
        Db.squads.values.forEach { s -> val rows = s.getJSONArray("rows"); (rows.length() - 1 downTo 0).filter { rows.getJSONObject(it).getString("user_id") == id }.forEach { rows.remove(it) } }
        for (set in listOf(Db.follows, Db.friends, Db.friendRequests)) set.removeIf { it.first == id || it.second == id }
        Db.notifications.remove(id)
        null
    }

    route("GET", "/plus") { c -> c.me; obj("configured" to Billing.live) }
    route("POST", "/plus/checkout") { c ->
        c.me
        if (!Billing.live) fail(503, "stripe_not_configured")
        fail(402, "The payment didn't go through. Nothing was charged.")
    }
}
