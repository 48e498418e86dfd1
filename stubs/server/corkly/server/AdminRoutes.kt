// Stand-in for the board's server (see Http.kt): hub settings, members, roles, invites, join requests, safety, mod log, standings.
package corkly.server

import org.json.JSONArray
import org.json.JSONObject

private val ALL_PERMS = listOf("invite", "requests", "notes", "mute", "remove", "reports", "log", "stats")

fun adminRoutes() {
    fun name(uid: String) = Db.users[uid]?.optString("display_name") ?: ""
    fun ownedBoard(c: Call): JSONObject {
        val b = Db.board(c.p("id"))
        if (Db.requireMember(c.p("id"), c.meId).optString("role") != "owner") fail(403, "Only the owner can do that.")
        return b
    }
    fun customRole(c: Call): JSONObject {
        if (c.p("rid") == "officer" || c.p("rid") == "member") fail(403, "The built-in roles can't be changed.")
        return Db.roles[c.p("rid")]?.takeIf { it.getString("board_id") == c.p("id") } ?: fail(404, "not found")
    }
    fun setRole(row: JSONObject, role: JSONObject) {
        row.put("role_id", role.getString("id")).put("role_name", role.getString("name"))
            .put("role", if (role.getJSONArray("perms").length() > 0) "officer" else "member")
    }
    fun builtIns() = listOf(obj("id" to "officer", "name" to "Officer", "perms" to arr(ALL_PERMS)), obj("id" to "member", "name" to "Member", "perms" to JSONArray()))
    fun rolesOf(bid: String) = builtIns() + Db.roles.values.filter { it.getString("board_id") == bid }

    route("PATCH", "/boards/{id}") { c ->
        val b = ownedBoard(c)
        if (c.body.has("name") && c.str("name").isBlank()) fail(400, "Give the hub a name.")
        for (k in listOf("name", "description", "rules", "icon_color", "visibility", "games", "platforms", "genre", "join_mode", "automod", "banner_url"))
            if (c.body.has(k)) b.put(k, c.body.get(k))
        c.body.optJSONArray("games")?.let { b.put("game", it.optString(0, "")) }
        Db.log(c.p("id"), c.meId, "changed the hub settings", "")
        null
    }
    route("DELETE", "/boards/{id}") { c ->
        val b = ownedBoard(c)
        val bid = c.p("id")
        Db.activeMembers(bid).filter { it != c.meId }.forEach {
            Db.notify(it, "board_closed", obj("board_id" to bid, "board_name" to b.getString("name"), "text" to "${b.getString("name")} closed. Its owner deleted the hub."))
        }
        Db.boards.remove(bid); Db.members.remove(bid); Db.modlog.remove(bid)
        Db.roles.values.removeIf { it.getString("board_id") == bid }
        Db.pins.values.removeIf { it.optString("board_id") == bid }
        Db.invites.values.removeIf { it.optString("board_id") == bid }
        null
    }

    route("GET", "/boards/{id}/members") { c ->
        val bid = c.p("id")
        Db.requireMember(bid, c.meId)
        val notes = Db.can(bid, c.meId, "notes")
        val now = Db.now()
        val rows = Db.members[bid]!!.values.mapNotNull { r ->
            val uid = r.getString("user_id")
            val until = r.optLong("muted_until")
            Db.userView(uid)?.put("role", r.getString("role"))?.put("role_id", r.optString("role_id"))?.put("role_name", r.optString("role_name"))
                ?.put("banned", r.optInt("banned"))?.put("muted", r.optBoolean("muted") && (until == 0L || until > now))?.put("muted_until", until)
                ?.put("joined_at", r.optLong("joined_at"))?.put("showed_up", Db.showedUp(bid, uid))
                ?.put("note", if (notes) r.optString("note") else "")?.put("tags", if (notes) r.optJSONArray("tags") else JSONArray())
        }
        val online = Db.activeMembers(bid).count { id -> Db.users[id]?.let { Db.presenceOf(it) != "offline" } == true }
        obj("members" to arr(rows), "online_count" to online)
    }
    route("PATCH", "/boards/{id}/members") { c ->
        val bid = c.p("id")
        Db.requireMember(bid, c.meId)
        val uid = c.str("user_id")
        val row = Db.members[bid]?.get(uid) ?: fail(404, "That person isn't in this hub.")
        if (uid == c.meId) fail(403, "You can't use that on yourself.")
        if (row.optString("role") == "owner") fail(403, "No one can do that to the hub's owner.")
        fun need(perm: String) { if (!Db.can(bid, c.meId, perm)) fail(403, "Your role doesn't have that tool.") }
        val action = when {
            c.str("action") == "mute" -> {
                need("mute")
                val min = c.body.optInt("duration_minutes")
                row.put("muted", true).put("muted_until", if (min > 0) Db.now() + min * 60_000L else 0L); "muted"
            }
            c.str("action") == "unmute" -> { need("mute"); row.put("muted", false).put("muted_until", 0L); "unmuted" }
            c.body.has("banned") -> {
                need("remove")
                val ban = c.body.optBoolean("banned")
                row.put("banned", if (ban) 1 else 0); if (ban) "banned" else "unbanned"
            }
            c.body.optBoolean("kick") -> { need("remove"); Db.members[bid]!!.remove(uid); "removed" }
            c.body.has("note") || c.body.has("tags") -> {
                need("notes")
                row.put("note", c.str("note")).put("tags", c.body.optJSONArray("tags") ?: JSONArray()); "wrote a note on"
            }
            else -> fail(400, "Nothing to change.")
        }
        Db.log(bid, c.meId, action, name(uid))
        null
    }
    route("POST", "/boards/{id}/members/{uid}/role") { c ->
        ownedBoard(c)
        val bid = c.p("id")
        val row = Db.members[bid]?.get(c.p("uid")) ?: fail(404, "That person isn't in this hub.")
        if (row.optString("role") == "owner") fail(403, "The owner's role can't be changed. Hand the hub over instead.")
        val role = rolesOf(bid).firstOrNull { it.getString("id") == c.str("role_id") } ?: fail(404, "That role doesn't exist.")
        setRole(row, role)
        Db.log(bid, c.meId, "gave ${role.getString("name")} to", name(c.p("uid")))
        null
    }

    route("GET", "/boards/{id}/roles") { c ->
        Db.requireMember(c.p("id"), c.meId)
        obj("roles" to arr(rolesOf(c.p("id"))))
    }
    route("POST", "/boards/{id}/roles") { c ->
        ownedBoard(c)
        if (c.str("name").isBlank()) fail(400, "Give the role a name.")
        val role = obj("id" to Db.id("r"), "board_id" to c.p("id"), "name" to c.str("name").trim(), "perms" to (c.body.optJSONArray("perms") ?: JSONArray()))
        Db.roles[role.getString("id")] = role
        Db.log(c.p("id"), c.meId, "made the role", role.getString("name"))
        obj("role" to role)
    }
    route("PATCH", "/boards/{id}/roles/{rid}") { c ->
        ownedBoard(c)
        val role = customRole(c)
        if (c.body.has("name")) { if (c.str("name").isBlank()) fail(400, "Give the role a name."); role.put("name", c.str("name").trim()) }
        c.body.optJSONArray("perms")?.let { role.put("perms", it) }
        Db.members[c.p("id")]!!.values.filter { it.optString("role_id") == role.getString("id") }.forEach { setRole(it, role) }
        Db.log(c.p("id"), c.meId, "changed the role", role.getString("name"))
        obj("role" to role)
    }
    route("DELETE", "/boards/{id}/roles/{rid}") { c ->
        ownedBoard(c)
        val role = customRole(c)
        Db.roles.remove(role.getString("id"))
        Db.members[c.p("id")]!!.values.filter { it.optString("role_id") == role.getString("id") }.forEach { setRole(it, builtIns()[1]) }
        Db.log(c.p("id"), c.meId, "deleted the role", role.getString("name"))
        null
    }

    route("POST", "/boards/{id}/transfer") { c ->
        val b = ownedBoard(c)
        val bid = c.p("id")
        val uid = c.str("user_id")
        val row = Db.member(bid, uid)?.takeIf { uid != c.meId } ?: fail(404, "Pick someone who is in this hub.")
        row.put("role", "owner").put("role_id", "owner").put("role_name", "Owner")
        b.put("owner_id", uid)
        Db.members[bid]!!.remove(c.meId)
        Db.log(bid, c.meId, "handed the hub to", name(uid))
        null
    }
    route("POST", "/boards/{id}/leave") { c ->
        val bid = c.p("id")
        if (Db.requireMember(bid, c.meId).optString("role") == "owner") fail(403, "You own this hub. Hand it to someone first.")
        Db.members[bid]!!.remove(c.meId)
        Db.log(bid, c.meId, "left", "")
        null
    }
}
