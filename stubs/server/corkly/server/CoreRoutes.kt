// Stand-in for the board's server (see Http.kt): sign-in, the signed-in user, hubs and squads
// lists, Home's lanes, alerts, presence, invite links, single pins and uploads.
package corkly.server

import org.json.JSONObject

fun coreRoutes() {
    fun signedIn(u: JSONObject) = obj("token" to Db.signIn(u), "user" to Db.userView(u))

    route("POST", "/login") { c ->
        val u = Db.userByName(c.str("username"))
        if (u == null || u.getString("password") != c.str("password")) fail(401, "bad credentials")
        signedIn(u)
    }
    route("POST", "/register") { c ->
        val name = c.str("username").trim()
        if (!Regex("[A-Za-z0-9_.]{3,20}").matches(name)) fail(400, "Pick a username of 3 to 20 letters, digits, _ or .")
        if (c.str("password").length < 6) fail(400, "Use a password of at least 6 characters.")
        if (Db.userByName(name) != null) fail(409, "That username is taken.")
        signedIn(Db.newUser(name, c.str("password")))
    }
    route("GET", "/me") { c -> obj("user" to Db.userView(c.me)) }
    route("POST", "/logout") { c -> Db.tokens.remove(c.token); null }
    route("POST", "/presence") { c ->
        val st = c.str("status")
        if (st in setOf("online", "idle", "dnd", "offline")) c.me.put("status", st)
        null
    }

    route("GET", "/boards") { c -> obj("boards" to arr(Db.boardsOf(c.meId).map { Db.boardView(it, c.meId) })) }
    route("GET", "/squads") { c -> obj("squads" to arr(Db.squadsOf(c.meId).map { Db.squadView(it) })) }
    route("POST", "/squads/{id}/accept") { c ->
        val row = Db.squadRow(Db.squad(c.p("id")), c.meId)
        if (row == null || row.getString("state") != "invited") fail(404, "There is no invite to that squad.")
        row.put("state", "active")
        obj("squad" to Db.squadView(Db.squad(c.p("id"))))
    }
    route("POST", "/squads/{id}/decline") { c ->
        val s = Db.squad(c.p("id"))
        val rows = s.getJSONArray("rows")
        val i = (0 until rows.length()).firstOrNull { rows.getJSONObject(it).getString("user_id") == c.meId && rows.getJSONObject(it).getString("state") == "invited" }
            ?: fail(404, "There is no invite to that squad.")
        rows.remove(i)
        null
    }

    route("GET", "/home") { c ->
        val mine = Db.boardsOf(c.meId).map { it.getString("id") }.toSet()
        val near = (mine.flatMap { Db.activeMembers(it) } + Db.squadsOf(c.meId).flatMap { s -> Db.squadRows(s).map { it.getString("user_id") } }).toSet() - c.meId
        val online = near.mapNotNull { Db.users[it] }.filter { Db.presenceOf(it) != "offline" }.map { Db.userView(it) }
        val now = Db.now()
        val upcoming = Db.pins.values.filter {
            it.getString("board_id") in mine && it.getString("status") !in setOf("cancelled", "done") &&
                it.getJSONObject("data").optLong("starts_at") > now
        }.sortedBy { it.getJSONObject("data").optLong("starts_at") }.take(10).map { Db.pinView(it, c.meId) }
        obj("online" to arr(online), "upcoming" to arr(upcoming))
    }

    route("GET", "/notifications") { c -> obj("notifications" to arr(Db.notifications[c.meId] ?: emptyList<JSONObject>())) }
    route("POST", "/notifications/read") { c ->
        val all = c.body.optBoolean("all")
        Db.notifications[c.meId]?.filter { all || it.getString("id") == c.str("id") }?.forEach { it.put("is_read", 1) }
        null
    }

    route("GET", "/invites/preview") { c ->
        val inv = liveInvite(c.q("code"))
        val b = Db.board(inv.getString("board_id"))
        obj("global" to false, "board" to obj("name" to b.getString("name")),
            "inviter" to obj("display_name" to (Db.users[inv.optString("by")]?.optString("display_name") ?: "")),
            "member_count" to Db.activeMembers(b.getString("id")).size)
    }
    route("POST", "/invites/join") { c ->
        val inv = liveInvite(c.str("code"))
        val bid = inv.getString("board_id")
        if (Db.members[bid]?.get(c.meId)?.optInt("banned") == 1) fail(403, "You can't join that hub.")
        if (Db.member(bid, c.meId) == null) {
            Db.join(bid, c.meId, inv.optString("grant_role", "member"))
            inv.put("uses", inv.optInt("uses") + 1)
        }
        obj("board_id" to bid)
    }

    route("GET", "/pins/{id}") { c ->
        val p = Db.pin(c.p("id"))
        Db.requireMember(p.getString("board_id"), c.meId)
        if (!visible(p, c.meId)) fail(404, "not found")
        obj("pin" to Db.pinView(p, c.meId))
    }

    route("POST", "/uploads") { c -> c.me; val url = Db.store(c.filePart()); obj("url" to url) }
    route("GET", "/media/{id}/{name}") { c -> Db.media[c.p("id")] ?: fail(404, "not found") }
    for (kind in listOf("avatar", "banner")) route("POST", "/me/$kind") { c ->
        c.me.put(kind + "_url", Db.store(c.filePart()))
        obj("user" to Db.userView(c.me))
    }
}

/** An invite that can still be used: 404 for an unknown code, 410 once expired, revoked or used up. */
fun liveInvite(code: String): JSONObject {
    val inv = Db.invites.values.firstOrNull { it.getString("code") == code } ?: fail(404, "That invite doesn't exist.")
    val exp = inv.optLong("expires_at")
    val max = inv.optInt("max_uses")
    if (inv.optInt("revoked") == 1 || (exp > 0 && exp < Db.now()) || (max > 0 && inv.optInt("uses") >= max) || !Db.boards.containsKey(inv.getString("board_id")))
        fail(410, "That invite has expired.")
    return inv
}
