// Stand-in for the board's server (see Http.kt): search, browse, hub preview, join by request.
package corkly.server

import org.json.JSONObject

/** Public hubs whose name, description or games hold [q] (all of them for a blank [q]). */
private fun publicHubs(q: String) = Db.boards.values.filter { b ->
    b.getString("visibility") == "public" &&
        (listOf(b.getString("name"), b.optString("description"), b.optString("game")) + (b.optJSONArray("games")?.let { g -> (0 until g.length()).map { g.getString(it) } } ?: emptyList()))
            .any { it.contains(q, ignoreCase = true) }
}

/** A public hub the caller may come into: not private, not banned from it. */
private fun doorOf(c: Call): JSONObject {
    val b = Db.board(c.p("id"))
    if (b.getString("visibility") != "public") fail(403, "This hub is private. You need an invite to join.")
    if (Db.members[c.p("id")]?.get(c.meId)?.optInt("banned") == 1) fail(403, "You can't join that hub.")
    return b
}

fun homeRoutes() {
    route("GET", "/search") { c ->
        val q = c.q("q").trim()
        if (q.isBlank()) return@route obj("boards" to arr(emptyList()), "users" to arr(emptyList()), "pins" to arr(emptyList()))
        val mine = Db.boardsOf(c.meId).map { it.getString("id") }.toSet()
        val users = Db.users.values.filter { u -> listOf(u.getString("username"), u.getString("display_name")).any { it.contains(q, true) } }
        val pins = Db.pins.values.filter { p -> p.getString("board_id") in mine && listOf(p.getString("title"), p.optString("body")).any { it.contains(q, true) } }
        obj("boards" to arr(publicHubs(q).map { Db.boardView(it, c.meId) }), "users" to arr(users.map { Db.userView(it) }),
            "pins" to arr(pins.map { Db.pinView(it, c.meId) }))
    }

    route("GET", "/browse") { c ->
        c.me
        val genre = c.q("genre")
        obj("boards" to arr(publicHubs(c.q("q").trim()).filter { genre.isBlank() || it.optString("genre") == genre }
            .map { Db.boardView(it, c.meId) }.sortedByDescending { it.getInt("member_count") }))
    }

    route("POST", "/boards/{id}/join-public") { c ->
        val b = doorOf(c)
        if (b.getString("join_mode") != "open") fail(403, "This hub takes requests. Ask to join instead.")
        Db.join(c.p("id"), c.meId)
        obj("board_id" to c.p("id"))
    }

    route("POST", "/boards/{id}/applications") { c ->
        doorOf(c)
        val bid = c.p("id")
        if (Db.member(bid, c.meId) != null) fail(409, "You are already in this hub.")
        if (Db.applications.any { it.getString("board_id") == bid && it.getString("user_id") == c.meId && it.getString("state") == "pending" })
            fail(409, "You already asked to join this hub.")
        val app = obj("id" to Db.id("a"), "board_id" to bid, "user_id" to c.meId, "message" to c.str("message"),
            "created_at" to Db.now(), "state" to "pending")
        Db.applications.add(app)
        app
    }
}
