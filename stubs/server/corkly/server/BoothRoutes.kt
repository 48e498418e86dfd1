// Stand-in for the board's server (see Http.kt): rooms, presence in rooms, pull-ins, clips and the calls SFU stand-in.
package corkly.server

import org.json.JSONArray
import org.json.JSONObject

/** Who is in each room: booth id -> user id -> {calls, seen}. */
private val rooms = HashMap<String, LinkedHashMap<String, JSONObject>>()

/** A call session on the SFU stand-in: what it published (trackName -> own mid) and pulled (SFU mid -> session/trackName). */
private class CallSession(val id: String, val boothId: String, val userId: String) {
    val published = LinkedHashMap<String, String>()
    val pulled = LinkedHashMap<String, String>()
    var nextMid = 0
    var answers = 0
}
private val calls = HashMap<String, CallSession>()

private fun JSONArray?.list(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** A room pin the user may be in. */
private fun roomPin(boothId: String, userId: String): JSONObject {
    val p = Db.pins[boothId]?.takeIf { it.optString("type") == "booth" } ?: fail(404, "That room is gone.")
    Db.requireMember(p.getString("board_id"), userId)
    return p
}

private fun roster(boothId: String) = arr((rooms[boothId] ?: emptyMap<String, JSONObject>()).map { (uid, o) ->
    val u = Db.users[uid]
    obj("user_id" to uid, "display_name" to u?.optString("display_name"), "username" to u?.optString("username"),
        "avatar_color" to u?.optString("avatar_color"), "avatar_url" to u?.opt("avatar_url"), "calls" to o.opt("calls"))
})

/** The pin shows who is in; everyone in the room gets the new roster. */
private fun roomChanged(boothId: String) {
    val p = Db.pins[boothId] ?: return
    val list = roster(boothId)
    if (p.optString("status") != "done") p.put("status", if (list.length() > 0) "live" else "active")
    p.put("occupants", list.length())
    p.put("occupants_list", arr(list.list().map { JSONObject(it.toString()).apply { remove("calls") } }))
    val msg = obj("t" to "booth.roster", "booth_id" to boothId, "occupants" to list)
    rooms[boothId]?.keys?.forEach { StandIn.toUser(it, msg) }
}

private fun dropOut(boothId: String, userId: String) {
    rooms[boothId]?.remove(userId)
    Db.users[userId]?.let { u -> if (u.optJSONObject("in_room")?.optString("booth_id") == boothId) u.remove("in_room") }
    calls.values.removeIf { it.boothId == boothId && it.userId == userId }
}

/** Joins or refreshes [userId] in the room; those not refreshed for 15 s are dropped. */
private fun presence(boothId: String, userId: String, callState: JSONObject?): JSONArray {
    val pin = roomPin(boothId, userId)
    if (pin.optString("status") == "done") fail(410, "This room has ended.")
    // A late presence from a call that has left (its session dropped) does not put the user back.
    if ((callState?.opt("session_id") as? String)?.let { it !in calls } == true) return roster(boothId)
    val room = rooms.getOrPut(boothId) { LinkedHashMap() }
    val before = room[userId]
    room[userId] = obj("calls" to callState, "seen" to Db.now())
    if (before == null) Db.users[userId]?.put("in_room", obj("booth_id" to boothId, "title" to pin.optString("title"), "board_id" to pin.getString("board_id")))
    val stale = room.filter { Db.now() - it.value.optLong("seen") > 15_000L }.keys.toList()
    stale.forEach { dropOut(boothId, it) }
    if (before == null || stale.isNotEmpty() || before.opt("calls").toString() != room[userId]!!.opt("calls").toString()) roomChanged(boothId)
    return roster(boothId)
}

/** SDP sections as (m-line, mid, direction, codec lines). */
private fun sections(sdp: String) = sdp.split(Regex("\r?\n(?=m=)")).drop(1).map { b ->
    val l = b.split(Regex("\r?\n")).filter { it.isNotBlank() }
    val dir = l.firstOrNull { it in setOf("a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive") } ?: "a=sendrecv"
    listOf(l[0], l.firstOrNull { it.startsWith("a=mid:") } ?: "a=mid:", dir, l.filter { it.startsWith("a=rtpmap:") || it.startsWith("a=fmtp:") }.joinToString("\r\n"))
}

private fun sdp(parts: List<String>) = (listOf("v=0", "o=- 1 1 IN IP4 127.0.0.1", "s=-", "t=0 0") + parts).joinToString("\r\n") + "\r\n"

/**
 * The answer built here carries only each section's m-line, mid, flipped direction and codec
 * lines, with no ICE credentials, candidates or DTLS fingerprint. An SFU's real answer carries
 * those, so a WebRTC peer given this answer has nothing to connect media with.
 */
private fun answerTo(offer: String) = sdp(sections(offer).map { (m, mid, dir, codecs) ->
    val flip = mapOf("a=sendonly" to "a=recvonly", "a=recvonly" to "a=sendonly")[dir] ?: dir
    listOf(m, mid, flip, codecs).filter { it.isNotEmpty() }.joinToString("\r\n")
})

private fun offerFor(tracks: List<JSONObject>) = sdp(tracks.map { t ->
    if (t.getString("trackName").startsWith("mic-")) "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:${t.getString("mid")}\r\na=sendonly\r\na=rtpmap:111 opus/48000/2"
    else "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:${t.getString("mid")}\r\na=sendonly\r\na=rtpmap:96 H264/90000"
})

fun boothRoutes() {
    route("POST", "/booths/{id}/presence") { c -> obj("occupants" to presence(c.p("id"), c.meId, c.body.optJSONObject("calls"))) }
    StandIn.socketHandlers["booth.presence"] = { s, m ->
        // The sender always gets the roster back, as the HTTP presence call answers with it.
        synchronized(Db) {
            try { s.push(obj("t" to "booth.roster", "booth_id" to m.optString("booth_id"), "occupants" to presence(m.optString("booth_id"), s.userId, m.optJSONObject("calls")))) } catch (_: Http) { }
        }
    }
    route("POST", "/booths/{id}/leave") { c ->
        roomPin(c.p("id"), c.meId)
        dropOut(c.p("id"), c.meId)
        roomChanged(c.p("id"))
        null
    }

    route("POST", "/squads/{id}/pullin") { c ->
        val s = Db.squad(c.p("id"))
        if (Db.squadRow(s, c.meId)?.optString("state") != "active") fail(403, "You're not in that squad.")
        val bid = c.str("board_id").ifBlank { if (s.isNull("home_board_id")) "" else s.getString("home_board_id") }
        if (bid.isBlank()) fail(400, "Pick a hub for the squad's room first.")
        Db.requireMember(bid, c.meId)
        val name = s.getString("name")
        val pin = Db.pins.values.firstOrNull {
            it.optString("type") == "booth" && it.getString("board_id") == bid && it.optString("status") != "done" &&
                it.getJSONObject("data").optString("squad_id") == s.getString("id")
        } ?: Db.newPin(bid, c.me, "booth", "Room · $name", data = obj("squad_id" to s.getString("id")))
        val by = c.me.optString("display_name")
        for (r in Db.squadRows(s)) {
            val uid = r.getString("user_id")
            if (uid == c.meId || r.optString("state") != "active") continue
            Db.notify(uid, "squad_pullin", obj("booth_id" to pin.getString("id"), "squad_name" to name, "board_id" to bid, "by" to c.meId, "by_name" to by))
            StandIn.toUser(uid, obj("t" to "booth.pull", "booth_id" to pin.getString("id"), "squad_name" to name,
                "booth_title" to pin.getString("title"), "board_id" to bid, "board_name" to Db.board(bid).optString("name"),
                "by" to c.meId, "by_name" to by))
        }
        obj("pin" to Db.pinView(pin, c.meId))
    }

    route("POST", "/boards/{bid}/clips") { c ->
        val bid = c.p("bid")
        Db.requireMember(bid, c.meId)
        val url = Db.store(c.filePart())
        val p = Db.newPin(bid, c.me, "clip", c.q("title").ifBlank { "Clip" },
            data = obj("duration" to "0:30", "media_url" to url, "booth_id" to c.q("booth_id")))
        StandIn.toBoard(bid, obj("t" to "pin.created", "board_id" to bid, "pin_id" to p.getString("id")))
        obj("pin" to Db.pinView(p, c.meId))
    }

    // ---- the calls SFU stand-in: sessions, published and pulled tracks -----------------
    val base = "/booths/{id}/calls"
    fun session(c: Call) = calls[c.p("sid")]?.takeIf { it.userId == c.meId && it.boothId == c.p("id") } ?: fail(404, "That call has ended.")
    route("GET", "$base/config") { c -> roomPin(c.p("id"), c.meId); obj("ice_servers" to JSONArray()) }
    route("POST", "$base/session") { c ->
        roomPin(c.p("id"), c.meId)
        val s = CallSession(Db.id("cs"), c.p("id"), c.meId)
        calls[s.id] = s
        obj("sessionId" to s.id)
    }
    route("POST", "$base/session/{sid}/tracks/new") { c ->
        val s = session(c)
        val tracks = c.body.optJSONArray("tracks").list()
        val local = tracks.filter { it.optString("location") == "local" }
        if (local.isNotEmpty()) {
            val offer = c.body.optJSONObject("sessionDescription")?.optString("sdp") ?: fail(400, "A publish needs an offer.")
            local.forEach { s.published[it.getString("trackName")] = it.getString("mid") }
            return@route obj("sessionDescription" to obj("type" to "answer", "sdp" to answerTo(offer)),
                "tracks" to arr(local.map { obj("mid" to it.getString("mid"), "trackName" to it.getString("trackName")) }))
        }
        val out = tracks.map { t ->
            val from = calls[t.optString("sessionId")]
            val name = t.optString("trackName")
            if (from == null || from.boothId != s.boothId || name !in from.published) fail(404, "That track isn't live.")
            val mid = "r" + (++s.nextMid)
            s.pulled[mid] = from.id + "/" + name
            obj("mid" to mid, "trackName" to name, "sessionId" to from.id)
        }
        obj("tracks" to arr(out), "sessionDescription" to obj("type" to "offer", "sdp" to offerFor(out)))
    }
    // The request body is ignored, so any SDP answer the client sends is never applied. The only
    // effect is a count on the session, where an SFU would take the answer into its side of the
    // connection.
    route("PUT", "$base/session/{sid}/renegotiate") { c -> session(c).answers++; null }
    route("PUT", "$base/session/{sid}/tracks/close") { c ->
        val s = session(c)
        val mids = c.body.optJSONArray("tracks").list().map { it.optString("mid") }.toSet()
        s.published.values.removeAll(mids)
        s.pulled.keys.removeAll(mids)
        null
    }
}
