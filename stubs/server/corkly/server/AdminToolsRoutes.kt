// Stand-in for the board's server (see Http.kt): invites, join requests, reports and blocks, mod log,
// standings and the member export.
package corkly.server

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** 404 for an unknown hub, 403 unless the caller is a member holding the officer tool [key]. */
private fun Call.need(boardId: String, key: String) {
    Db.requireMember(boardId, meId)
    if (!Db.can(boardId, meId, key)) fail(403, "Only the hub's officers can do that.")
}

private fun name(userId: String) = Db.users[userId]?.optString("display_name") ?: ""

fun adminToolsRoutes() {
    route("GET", "/boards/{id}/invites") { c ->
        c.need(c.p("id"), "invite")
        obj("invites" to arr(Db.invites.values.filter { it.getString("board_id") == c.p("id") }.reversed().map {
            obj("id" to it["id"], "code_hint" to it.getString("code").takeLast(4), "grant_role" to it["grant_role"],
                "uses" to it.optInt("uses"), "created_at" to it["created_at"], "revoked" to it.optInt("revoked"))
        }))
    }
    route("POST", "/invites") { c ->
        val bid = c.str("board_id")
        c.need(bid, "invite")
        val role = c.str("grant_role").ifEmpty { "member" }
        if (role !in setOf("member", "officer")) fail(400, "An invite makes a member or an officer.")
        val hours = c.body.optInt("expires_in_hours")
        val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val inv = obj("id" to Db.id("i"), "code" to code, "board_id" to bid, "grant_role" to role, "uses" to 0,
            "max_uses" to c.body.optInt("max_uses"), "expires_at" to (if (hours > 0) Db.now() + hours * 3_600_000L else 0L),
            "revoked" to 0, "by" to c.meId, "created_at" to Db.now())
        Db.invites[inv.getString("id")] = inv
        Db.log(bid, c.meId, if (role == "officer") "made an officer invite" else "made a member invite", "····" + code.takeLast(4))
        obj("code" to code, "invite" to inv)
    }
    route("POST", "/invites/{id}/revoke") { c ->
        val inv = Db.invites[c.p("id")] ?: fail(404, "That invite doesn't exist.")
        c.need(inv.getString("board_id"), "invite")
        inv.put("revoked", 1)
        Db.log(inv.getString("board_id"), c.meId, "revoked invite", "····" + inv.getString("code").takeLast(4))
        null
    }

    // Join requests stay listed until an officer lets them in or turns them down.
    fun application(c: Call): JSONObject {
        c.need(c.p("id"), "requests")
        return Db.applications.firstOrNull { it.optString("id") == c.p("aid") && it.optString("board_id") == c.p("id") && it.optString("state") !in setOf("approved", "denied") }
            ?: fail(404, "That request is no longer waiting.")
    }
    route("GET", "/boards/{id}/applications") { c ->
        c.need(c.p("id"), "requests")
        obj("applications" to arr(Db.applications.filter { it.optString("board_id") == c.p("id") && it.optString("state") !in setOf("approved", "denied") }.map {
            obj("id" to it["id"], "user" to Db.userView(it.getString("user_id")), "message" to it.optString("message"), "created_at" to it.optLong("created_at"))
        }))
    }
    route("POST", "/boards/{id}/applications/{aid}/approve") { c ->
        val a = application(c)
        val uid = a.getString("user_id")
        if (Db.members[c.p("id")]?.get(uid)?.optInt("banned") == 1) fail(403, "That person is banned from this hub.")
        a.put("state", "approved")
        Db.join(c.p("id"), uid)
        Db.notify(uid, "join_approved", obj("board_id" to c.p("id"), "board_name" to Db.board(c.p("id")).getString("name")))
        Db.log(c.p("id"), c.meId, "let in", name(uid))
        null
    }
    route("POST", "/boards/{id}/applications/{aid}/deny") { c ->
        val a = application(c)
        a.put("state", "denied")
        Db.log(c.p("id"), c.meId, "turned down", name(a.getString("user_id")))
        null
    }

    // Open reports about the hub; resolving or dismissing takes one out of the queue.
    fun open(r: JSONObject, bid: String) = r.optString("board_id") == bid && r.optString("state") !in setOf("resolved", "dismissed")
    route("GET", "/boards/{id}/reports") { c ->
        c.need(c.p("id"), "reports")
        obj("reports" to arr(Db.reports.filter { open(it, c.p("id")) }.reversed().map {
            obj("id" to it["id"], "kind" to it.optString("kind"), "reason" to it.optString("reason"), "excerpt" to it.optString("excerpt"),
                "reporter_name" to name(it.optString("reporter_id")), "created_at" to it.optLong("created_at"))
        }))
    }
    for ((verb, state) in listOf("resolve" to "resolved", "dismiss" to "dismissed")) route("POST", "/boards/{id}/reports/{rid}/$verb") { c ->
        c.need(c.p("id"), "reports")
        val r = Db.reports.firstOrNull { it.optString("id") == c.p("rid") && open(it, c.p("id")) } ?: fail(404, "That report is already closed.")
        r.put("state", state)
        Db.log(c.p("id"), c.meId, "$state a report", "")
        null
    }

    route("GET", "/blocks") { c ->
        obj("blocks" to arr(Db.blocks.filter { it.first == c.meId }.mapNotNull { Db.userView(it.second) }))
    }
    route("DELETE", "/blocks/{userId}") { c -> Db.blocks.remove(c.meId to c.p("userId")); null }

    route("GET", "/boards/{id}/modlog") { c ->
        c.need(c.p("id"), "log")
        obj("entries" to arr((Db.modlog[c.p("id")] ?: emptyList<JSONObject>()).reversed()))
    }
    // Members with a Showed-Up record, best score first.
    route("GET", "/boards/{id}/standings") { c ->
        Db.requireMember(c.p("id"), c.meId)
        obj("standings" to arr(Db.activeMembers(c.p("id"))
            .mapNotNull { id -> (Db.showedUp(c.p("id"), id) as? JSONObject)?.let { s -> Db.userView(id)?.put("showed_up", s) } }
            .sortedByDescending { it.getJSONObject("showed_up").optInt("score") }))
    }
    route("GET", "/boards/{id}/members/export") { c ->
        c.need(c.p("id"), "stats")
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val text = Db.members[c.p("id")]!!.values.filter { it.optInt("banned") == 0 }.joinToString("\n") { m ->
            val u = Db.users[m.getString("user_id")]
            val seen = u?.optLong("last_seen") ?: 0L
            "${u?.optString("display_name")}, ${m.optString("role_name")}, ${day.format(Date(m.optLong("joined_at")))}, " +
                if (seen == 0L) "never" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(seen))
        }
        Raw("text/plain; charset=utf-8", (text + "\n").toByteArray())
    }
}
