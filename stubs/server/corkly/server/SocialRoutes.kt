// Stand-in for the board's server (see Http.kt): direct messages, squad chat, friends, alerts.
package corkly.server

import org.json.JSONObject

/** Direct messages by thread (the two user ids, sorted), the last written thread last: {id, body, created_at, from_id}. */
private val dms = LinkedHashMap<String, MutableList<JSONObject>>()
/** Unread messages per (reader, thread). */
private val unread = HashMap<Pair<String, String>, Int>()
/** Squad chat by squad id, oldest first. */
private val squadChat = HashMap<String, MutableList<JSONObject>>()

private fun thread(a: String, b: String) = listOf(a, b).sorted().joinToString(":")

private fun msg(from: JSONObject, body: String) = obj("id" to Db.id("msg"), "body" to body, "created_at" to Db.now(), "from_id" to from.getString("id"))

/** A direct message from [from] to [to]: the other side gets a notification, an unread and a socket event. */
fun sendDm(from: JSONObject, to: String, body: String) {
    val m = msg(from, body)
    val k = thread(from.getString("id"), to)
    (dms.remove(k) ?: ArrayList()).also { it.add(m); dms[k] = it }
    unread[to to k] = (unread[to to k] ?: 0) + 1
    Db.notify(to, "dm", obj("by" to from.getString("id"), "by_name" to from.getString("display_name"), "body" to body))
    StandIn.toUser(to, obj("t" to "dm", "from" to from.getString("id")))
}

/** A message in [s]'s chat: the other active members get a notification and a socket event. */
fun sendSquadMessage(s: JSONObject, from: JSONObject, body: String) {
    val sid = s.getString("id")
    squadChat.getOrPut(sid) { ArrayList() }.add(msg(from, body))
    for (r in Db.squadRows(s)) {
        val uid = r.getString("user_id")
        if (uid == from.getString("id") || r.getString("state") != "active") continue
        Db.notify(uid, "squad_message", obj("squad_id" to sid, "squad_name" to s.getString("name"),
            "by" to from.getString("id"), "by_name" to from.getString("display_name"), "body" to body))
        StandIn.toUser(uid, obj("t" to "squad.message", "squad_id" to sid))
    }
}

fun socialRoutes() {
    fun body(c: Call) = c.str("body").trim().ifEmpty { fail(400, "Write a message first.") }
    fun user(id: String) = if (Db.users.containsKey(id)) id else fail(404, "not found")
    fun users(ids: List<String>) = arr(ids.mapNotNull { Db.userView(it) })
    fun activeSquad(c: Call): JSONObject {
        val s = Db.squad(c.p("id"))
        if (Db.squadRow(s, c.meId)?.getString("state") != "active") fail(403, "You are not in that squad.")
        return s
    }

    route("GET", "/dms") { c ->
        val me = c.meId
        obj("threads" to arr(dms.entries.reversed().filter { me in it.key.split(":") }.mapNotNull { (k, msgs) ->
            Db.userView(k.split(":").first { it != me })?.let { u ->
                obj("thread" to k, "user" to u, "last" to msgs.last(), "unread" to (unread[me to k] ?: 0))
            }
        }))
    }
    route("GET", "/dms/{id}/messages") { c ->
        val k = thread(c.meId, user(c.p("id")))
        unread.remove(c.meId to k)
        obj("messages" to arr(dms[k] ?: emptyList<JSONObject>()))
    }
    route("POST", "/dms/{id}/messages") { c ->
        val to = user(c.p("id"))
        if (to == c.meId) fail(400, "You can't message yourself.")
        if (Db.blocked(c.meId, to)) fail(403, "You can't message this person.")
        sendDm(c.me, to, body(c))
        null
    }

    route("GET", "/squads/{id}/messages") { c ->
        activeSquad(c)
        obj("messages" to arr((squadChat[c.p("id")] ?: emptyList<JSONObject>()).map {
            JSONObject(it.toString()).put("from", obj("display_name" to (Db.users[it.getString("from_id")]?.getString("display_name") ?: "Former member")))
        }))
    }
    route("POST", "/squads/{id}/messages") { c ->
        sendSquadMessage(activeSquad(c), c.me, body(c))
        null
    }

    route("GET", "/friends") { c ->
        val me = c.meId
        obj("friends" to users(Db.friends.filter { it.first == me }.map { it.second }),
            "incoming" to users(Db.friendRequests.filter { it.second == me }.map { it.first }),
            "outgoing" to users(Db.friendRequests.filter { it.first == me }.map { it.second }))
    }
    route("POST", "/friends/request") { c ->
        val me = c.meId
        val other = user(c.str("user_id"))
        if (other == me) fail(400, "You can't add yourself.")
        if (Db.blocked(me, other)) fail(403, "You can't add this person.")
        when (Db.friendState(me, other)) {
            "incoming" -> Db.befriend(me, other)
            "none" -> {
                Db.friendRequests.add(me to other)
                Db.notify(other, "friend_request", obj("by" to me, "by_name" to c.me.getString("display_name")))
            }
        }
        val st = Db.friendState(me, other)
        obj("friends" to (st == "friends"), "state" to st)
    }
    route("POST", "/friends/accept") { c ->
        val other = user(c.str("user_id"))
        if (Db.friendState(c.meId, other) != "incoming") fail(404, "That request is gone.")
        Db.befriend(c.meId, other)
        null
    }
    route("POST", "/friends/decline") { c ->
        if (!Db.friendRequests.remove(user(c.str("user_id")) to c.meId)) fail(404, "That request is gone.")
        null
    }
    route("POST", "/friends/cancel") { c ->
        if (!Db.friendRequests.remove(c.meId to user(c.str("user_id")))) fail(404, "That request is gone.")
        null
    }
}
