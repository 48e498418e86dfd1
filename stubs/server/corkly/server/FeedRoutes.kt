// Stand-in for the board's server (see Http.kt): pins, comments, votes, callouts, gatherings, challenges, game nights.
package corkly.server

import org.json.JSONArray
import org.json.JSONObject

/** Comments by id: {id, pin_id, body, created_at, author_id, reactions}. */
val pinComments = LinkedHashMap<String, JSONObject>()

/** Game-night sync-list ticks by "<pin id>/<user id>". */
private val gnSync = HashMap<String, JSONArray>()

private fun JSONObject.list(k: String): List<JSONObject> = optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
private fun JSONObject.ids(k: String): List<String> = optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
private fun JSONObject.holder(k: String): String? = if (isNull(k)) null else getString(k)
private fun JSONObject.data(): JSONObject = getJSONObject("data")

private fun officer(bid: String, uid: String) = Db.member(bid, uid)?.getString("role") in setOf("owner", "officer")
/** Officers-only pins go only to the hub's owner and officers. */
fun visible(p: JSONObject, uid: String) = p.data().optString("visibility") != "officers" || officer(p.getString("board_id"), uid)

/** The pin the path names, when the caller is in its hub (and it is of [type]). */
private fun pinFor(c: Call, type: String? = null, wrong: String = ""): JSONObject {
    val p = Db.pin(c.p("id"))
    Db.requireMember(p.getString("board_id"), c.meId)
    if (type != null && p.getString("type") != type) fail(400, wrong)
    return p
}

private fun hostOnly(p: JSONObject, c: Call) { if (p.holder("author_id") != c.meId) fail(403, "Only the host can do that.") }

private fun challengeState(d: JSONObject) = d.optString("status", d.optString("state", "open"))

/** A slot or roster entry's user fields. */
private fun seat(o: JSONObject, uid: String?): JSONObject {
    val u = uid?.let { Db.users[it] }
    return o.put("display_name", u?.getString("display_name") ?: "").put("username", u?.getString("username") ?: "")
        .put("avatar_url", u?.opt("avatar_url") ?: JSONObject.NULL)
}

/** Adds or takes back [uid]'s [emoji] on a pin or comment. */
private fun toggleReaction(o: JSONObject, uid: String, emoji: String) {
    val rs = o.optJSONArray("reactions") ?: JSONArray().also { o.put("reactions", it) }
    val r = o.list("reactions").firstOrNull { it.getString("emoji") == emoji }
        ?: obj("emoji" to emoji, "count" to 0, "users" to JSONArray()).also { rs.put(it) }
    val users = r.ids("users").toMutableList()
    if (!users.remove(uid)) users.add(uid)
    r.put("users", arr(users)).put("count", users.size)
}

private fun commentView(m: JSONObject) = JSONObject(m.toString()).apply { remove("author_id"); put("author", Db.userView(m.getString("author_id")) ?: JSONObject.NULL) }

fun feedRoutes() {
    Db.pinViewHooks.add { p, out, viewer ->
        if (p.getString("type") == "gamenight") out.data().put("my_sync", gnSync[p.getString("id") + "/" + viewer] ?: JSONArray())
    }

    route("GET", "/boards/{bid}/pins") { c ->
        val bid = c.p("bid")
        Db.requireMember(bid, c.meId)
        val list = Db.pins.values.reversed().filter {
            it.getString("board_id") == bid && (c.q("type").isEmpty() || it.getString("type") == c.q("type")) && visible(it, c.meId)
        }.sortedWith(compareByDescending<JSONObject> { it.optBoolean("owner_pinned") }.thenByDescending { it.optLong("created_at") })
        obj("pins" to arr(list.map { Db.pinView(it, c.meId) }))
    }

    route("GET", "/pins/{id}/comments") { c ->
        val id = pinFor(c).getString("id")
        obj("comments" to arr(pinComments.values.filter { it.getString("pin_id") == id }.map { commentView(it) }))
    }
    route("POST", "/pins/{id}/comments") { c ->
        val p = pinFor(c)
        val bid = p.getString("board_id")
        val pid = p.getString("id")
        val text = c.str("body").trim()
        if (text.isEmpty()) fail(400, "Write something first.")
        Db.requirePoster(bid, c.meId, text)
        val m = obj("id" to Db.id("c"), "pin_id" to pid, "body" to text, "created_at" to Db.now(), "author_id" to c.meId, "reactions" to JSONArray())
        pinComments[m.getString("id")] = m
        val by = c.me.getString("display_name")
        p.put("comment_count", p.optInt("comment_count") + 1).put("last_comment", obj("author_name" to by, "at" to Db.now()))
        StandIn.toBoard(bid, obj("t" to "comment", "board_id" to bid, "pin_id" to pid))
        p.holder("author_id")?.takeIf { it != c.meId }?.let { Db.notify(it, "comment", obj("pin_id" to pid, "pin_title" to p.getString("title"), "by_name" to by)) }
        obj("comment" to commentView(m))
    }
    route("POST", "/comments/{id}/reactions") { c ->
        val m = pinComments[c.p("id")] ?: fail(404, "not found")
        Db.requireMember(Db.pin(m.getString("pin_id")).getString("board_id"), c.meId)
        toggleReaction(m, c.meId, c.str("emoji")); null
    }
    route("POST", "/pins/{id}/reactions") { c -> toggleReaction(pinFor(c), c.meId, c.str("emoji")); null }

    route("POST", "/pins/{id}/vote") { c ->
        val p = pinFor(c, "poll", "not a poll")
        if (p.getString("status") == "closed") fail(409, "This poll is closed.")
        val res = p.list("results")
        val i = c.body.optInt("option", -1)
        if (i !in res.indices) fail(400, "bad option")
        res.forEachIndexed { k, r ->
            val users = r.ids("users") - c.meId + (if (k == i) listOf(c.meId) else emptyList())
            r.put("users", arr(users)).put("votes", users.size)
        }
        null
    }
    route("POST", "/pins/{id}/close-poll") { c -> val p = pinFor(c, "poll", "not a poll"); hostOnly(p, c); p.put("status", "closed"); null }

    route("POST", "/pins/{id}/rsvp") { c ->
        val p = pinFor(c, "gathering", "not a gathering")
        val st = c.str("state")
        if (st !in setOf("ready", "maybe", "out")) fail(400, "bad state")
        when (p.getString("status")) {
            "draft" -> fail(409, "The host hasn't set a time yet.")
            "cancelled" -> fail(409, "This gathering was cancelled.")
        }
        val roster = p.optJSONArray("roster") ?: JSONArray().also { p.put("roster", it) }
        val cap = p.data().optInt("slots_total").let { if (it > 0) it else p.data().optInt("slots") }
        val others = p.list("roster").filter { it.getString("user_id") != c.meId }
        if (st == "ready" && cap > 0 && others.count { it.getString("state") != "out" } >= cap) fail(409, "The roster is full")
        (p.list("roster").firstOrNull { it.getString("user_id") == c.meId }
            ?: seat(obj("user_id" to c.meId), c.meId).also { roster.put(it) }).put("state", st)
        null
    }

    route("POST", "/pins/{id}/claim") { c ->
        val p = pinFor(c, "lfg", "not an LFG pin")
        if (p.getString("status") == "cancelled") fail(409, "This callout was cancelled.")
        if (p.holder("author_id") == c.meId) fail(409, "You're hosting this callout.")
        val slots = p.list("slots")
        if (slots.any { it.holder("claimed_by") == c.meId }) fail(409, "You already have a slot.")
        seat(slots.firstOrNull { it.isNull("claimed_by") } ?: fail(409, "No free slot"), c.meId).put("claimed_by", c.meId)
        p.put("waitlist", arr(p.ids("waitlist") - c.meId))
        null
    }
    route("POST", "/pins/{id}/release") { c ->
        val p = pinFor(c, "lfg", "not an LFG pin")
        val slot = p.list("slots").firstOrNull { it.holder("claimed_by") == c.meId } ?: fail(409, "You don't have a slot here.")
        val next = p.ids("waitlist").firstOrNull()
        seat(slot, next).put("claimed_by", next ?: JSONObject.NULL)
        p.put("waitlist", arr(p.ids("waitlist").drop(1)))
        null
    }
    route("POST", "/pins/{id}/waitlist") { c ->
        val p = pinFor(c, "lfg", "not an LFG pin")
        if (p.list("slots").any { it.holder("claimed_by") == c.meId }) fail(409, "You already have a slot.")
        val wl = p.ids("waitlist")
        if (c.meId in wl) fail(409, "You're already on the waitlist.")
        p.put("waitlist", arr(wl + c.meId))
        obj("position" to wl.size + 1)
    }
    route("DELETE", "/pins/{id}/waitlist") { c -> val p = pinFor(c, "lfg", "not an LFG pin"); p.put("waitlist", arr(p.ids("waitlist") - c.meId)); null }

    route("POST", "/challenges/{id}/accept") { c ->
        val p = pinFor(c, "challenge", "not a challenge")
        val d = p.data()
        if (p.getString("status") == "cancelled" || challengeState(d) != "open") fail(409, "This challenge isn't open anymore.")
        if (p.holder("author_id") == c.meId) fail(409, "You can't accept your own challenge.")
        if (d.holder("opponent_id").let { it != null && it != c.meId }) fail(403, "This challenge is aimed at someone else.")
        d.put("status", "accepted").put("opponent_id", c.meId)
        val bid = p.getString("board_id")
        val room = Db.newPin(bid, p.holder("author_id")?.let { Db.users[it] }, "booth", "Match · " + p.getString("title"))
            .put("occupants", 0).put("occupants_list", JSONArray())
        StandIn.toBoard(bid, obj("t" to "pin.created", "board_id" to bid, "pin_id" to room.getString("id")))
        null
    }
    route("POST", "/challenges/{id}/decline") { c ->
        val p = pinFor(c, "challenge", "not a challenge")
        if (challengeState(p.data()) != "open" || p.data().holder("opponent_id") != c.meId) fail(409, "There is nothing to decline.")
        p.data().put("opponent_id", JSONObject.NULL); null
    }

    route("POST", "/pins/{id}/cancel") { c ->
        val p = pinFor(c)
        if (p.getString("type") !in setOf("lfg", "challenge", "gamenight")) fail(400, "That pin can't be cancelled.")
        hostOnly(p, c)
        p.put("status", "cancelled")
        if (p.getString("type") == "challenge") p.data().put("status", "cancelled")
        null
    }
    route("POST", "/gatherings/{id}/close") { c ->
        val p = pinFor(c, "gathering", "not a gathering")
        hostOnly(p, c)
        p.put("status", if (c.body.optBoolean("cancel")) "cancelled" else "done"); null
    }

    route("POST", "/pins/{id}/attendance") { c ->
        val p = pinFor(c)
        hostOnly(p, c)
        val uid = c.str("user_id")
        val bid = p.getString("board_id")
        val held = when (p.getString("type")) {
            "lfg" -> p.list("slots").any { it.holder("claimed_by") == uid }
            "gathering" -> p.list("roster").any { it.getString("user_id") == uid && it.getString("state") == "ready" }
            else -> false
        }
        if (!held) fail(409, "They are not on this roster.")
        val row = Db.member(bid, uid) ?: fail(404, "not a member")
        row.put("committed", row.optInt("committed") + 1)
        if (c.body.optBoolean("came")) row.put("attended", row.optInt("attended") + 1)
        (p.optJSONObject("showed_up") ?: JSONObject().also { p.put("showed_up", it) }).put(uid, Db.showedUp(bid, uid))
        null
    }
    route("POST", "/pins/{id}/sync") { c ->
        val p = pinFor(c, "gamenight", "not a game night")
        gnSync[p.getString("id") + "/" + c.meId] = c.body.optJSONArray("my_sync") ?: JSONArray(); null
    }
    route("POST", "/pins/{id}/nudge") { c ->
        val p = pinFor(c, "gathering", "not a gathering")
        hostOnly(p, c)
        val text = c.me.getString("display_name") + " is waiting on you for " + p.getString("title")
        p.list("roster").map { it.getString("user_id") }.filter { it != c.meId }.forEach { Db.notify(it, "nudge", obj("text" to text)) }
        null
    }
    route("PATCH", "/pins/{id}") { c ->
        val p = pinFor(c)
        hostOnly(p, c)
        Db.requirePoster(p.getString("board_id"), c.meId, c.str("title") + "\n" + c.str("body"))
        for (k in listOf("title", "body")) if (c.body.has(k)) p.put(k, c.str(k))
        val d = p.data()
        c.body.optJSONObject("data")?.let { nd -> nd.keys().forEach { d.put(it, nd.get(it)) } }
        if (p.getString("status") == "draft" && d.optLong("starts_at") > 0) p.put("status", "active")
        obj("pin" to Db.pinView(p, c.meId))
    }
    route("POST", "/pins/{id}/owner-pin") { c ->
        val p = pinFor(c)
        if (!officer(p.getString("board_id"), c.meId)) fail(403, "Only the hub's owner and officers can pin to the top.")
        p.put("owner_pinned", c.body.optBoolean("pinned")); null
    }

    route("GET", "/callouts/open") { c ->
        val open = Db.pins.values.reversed().filter { p ->
            val b = Db.boards[p.getString("board_id")]
            b != null && p.getString("type") == "lfg" && p.getString("status") == "active" && p.holder("author_id") != c.meId &&
                p.list("slots").any { it.isNull("claimed_by") } && visible(p, c.meId) &&
                (Db.member(b.getString("id"), c.meId) != null || b.getString("visibility") == "public")
        }
        obj("pins" to arr(open.map { Db.pinView(it, c.meId).put("board_name", Db.board(it.getString("board_id")).getString("name")) }))
    }
}
