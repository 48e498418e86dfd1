// Stand-in for the board's server (see Http.kt): squad management.
package corkly.server

import org.json.JSONObject

fun squadRoutes() {
    /** The squad of the path, when the caller is an active member of it. */
    fun mine(c: Call): JSONObject {
        val s = Db.squad(c.p("id"))
        if (Db.squadRow(s, c.meId)?.getString("state") != "active") fail(403, "You are not in that squad.")
        return s
    }
    fun owner(c: Call, what: String) = mine(c).also { if (it.getString("owner_id") != c.meId) fail(403, "Only the owner can $what.") }
    fun captain(c: Call, what: String) = mine(c).also {
        if (it.getString("owner_id") != c.meId && Db.squadRow(it, c.meId)?.getString("role") != "captain") fail(403, "Only a captain can $what.")
    }
    fun row(s: JSONObject, userId: String) = Db.squadRow(s, userId) ?: fail(404, "That person is not in the squad.")
    fun drop(s: JSONObject, userId: String) {
        val rows = s.getJSONArray("rows")
        (0 until rows.length()).firstOrNull { rows.getJSONObject(it).getString("user_id") == userId }?.let { rows.remove(it) }
    }
    fun view(s: JSONObject) = obj("squad" to Db.squadView(s))

    route("PATCH", "/squads/{id}") { c ->
        val s = captain(c, "rename the squad")
        s.put("name", c.str("name").trim().ifEmpty { fail(400, "Add a name.") })
        view(s)
    }
    route("DELETE", "/squads/{id}") { c -> Db.squads.remove(owner(c, "disband the squad").getString("id")); null }
    route("POST", "/squads/{id}/leave") { c ->
        val s = Db.squad(c.p("id"))
        row(s, c.meId)
        if (s.getString("owner_id") == c.meId) fail(403, "Give the squad to someone else first, or disband it.")
        drop(s, c.meId); null
    }
    route("POST", "/squads/{id}/members") { c ->
        val s = mine(c)
        val u = Db.users[c.str("user_id")] ?: fail(404, "not found")
        val name = u.getString("display_name")
        Db.squadRow(s, u.getString("id"))?.let {
            fail(409, if (it.getString("state") == "invited") "$name is already invited" else "$name is already in ${s.getString("name")}")
        }
        Db.addToSquad(s, u.getString("id"), "invited")
        Db.notify(u.getString("id"), "squad_invite", obj("squad_id" to s.getString("id"), "squad_name" to s.getString("name"),
            "by" to c.meId, "by_name" to c.me.getString("display_name")))
        null
    }
    route("DELETE", "/squads/{id}/members") { c ->
        val s = captain(c, "remove people")
        val uid = c.str("user_id")
        row(s, uid)
        if (uid == s.getString("owner_id")) fail(403, "The owner can't be removed.")
        drop(s, uid)
        view(s)
    }
    route("POST", "/squads/{id}/members/{userId}/role") { c ->
        val s = captain(c, "change roles")
        val role = c.str("role").takeIf { it == "captain" || it == "member" } ?: fail(400, "Pick captain or member.")
        val r = row(s, c.p("userId"))
        if (c.p("userId") == s.getString("owner_id")) fail(403, "The owner stays a captain.")
        r.put("role", role)
        view(s)
    }
    route("POST", "/squads/{id}/transfer") { c ->
        val s = owner(c, "give the squad away")
        val r = row(s, c.str("user_id"))
        if (r.getString("state") != "active") fail(409, "They have to accept the invite first.")
        row(s, c.meId).put("role", "member")
        r.put("role", "captain")
        s.put("owner_id", c.str("user_id"))
        view(s)
    }
}
