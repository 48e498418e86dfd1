// Stand-in for the board's server (see Http.kt): its in-memory state, the views the app reads,
// and the seed data a fresh server starts with.
package corkly.server

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Db {
    /** Users as stored, password included; [userView] is what the app sees. */
    val users = LinkedHashMap<String, JSONObject>()
    /** Sign-in sessions by token: {id, user_id, device, last_seen}. */
    val tokens = LinkedHashMap<String, JSONObject>()
    /** Hubs as stored; [boardView] adds the caller's role and the counts. */
    val boards = LinkedHashMap<String, JSONObject>()
    /** Membership rows per hub, by user: {role, role_id, role_name, joined_at, banned, muted, ...}. */
    val members = LinkedHashMap<String, LinkedHashMap<String, JSONObject>>()
    /** Squads: {id, name, owner_id, home_board_id, rows: [{user_id, role, state}]}. */
    val squads = LinkedHashMap<String, JSONObject>()
    /** Pins as stored, author_id instead of the author object. */
    val pins = LinkedHashMap<String, JSONObject>()
    val notifications = LinkedHashMap<String, MutableList<JSONObject>>()
    /** Invite codes: {id, code, board_id, grant_role, uses, max_uses, expires_at, revoked, by}. */
    val invites = LinkedHashMap<String, JSONObject>()
    val media = HashMap<String, Raw>()
    /** Who blocked whom, as (blocker, blocked). */
    val blocks = LinkedHashSet<Pair<String, String>>()
    /** Who follows whom, as (follower, followed). */
    val follows = LinkedHashSet<Pair<String, String>>()
    /** Friends, both ways; friend requests as (from, to). */
    val friends = LinkedHashSet<Pair<String, String>>()
    val friendRequests = LinkedHashSet<Pair<String, String>>()
    /** Reports: {id, kind, target_id, board_id, reason, excerpt, reporter_id, created_at, state}. */
    val reports = ArrayList<JSONObject>()
    /** Join requests: {id, board_id, user_id, message, created_at, state}. */
    val applications = ArrayList<JSONObject>()
    /** Each hub's mod log, oldest first: {id, actor_name, action, target_name, created_at}. */
    val modlog = LinkedHashMap<String, MutableList<JSONObject>>()
    /** Extra per-viewer fields of a pin view, added by the areas that own them. */
    val pinViewHooks = ArrayList<(pin: JSONObject, out: JSONObject, viewerId: String) -> Unit>()

    private var seq = 0
    fun id(prefix: String) = prefix + (++seq)
    fun now() = System.currentTimeMillis()

    // ---- users and sessions ------------------------------------------------
    fun newUser(username: String, password: String = "corkboard", displayName: String = username): JSONObject {
        val colors = listOf("#FF3B30", "#0A84FF", "#30B158", "#FF9F0A", "#BF5AF2")
        val u = obj("id" to id("u"), "username" to username, "password" to password,
            "display_name" to displayName, "avatar_color" to colors[users.size % colors.size],
            "avatar_url" to null, "banner_url" to null, "plus" to false, "status" to "online",
            "game_status" to "", "bio" to "", "last_seen" to 0L, "created_at" to now())
        users[u.getString("id")] = u
        return u
    }

    fun userByName(name: String) = users.values.firstOrNull { it.getString("username").equals(name, true) }

    fun signIn(u: JSONObject, device: String = "Android"): String {
        val token = UUID.randomUUID().toString()
        tokens[token] = obj("id" to id("s"), "user_id" to u.getString("id"), "device" to device, "last_seen" to now())
        u.put("last_seen", now())
        return token
    }

    /** The user a token belongs to; using it counts as being seen. */
    fun userByToken(token: String): JSONObject? {
        val s = tokens[token] ?: return null
        s.put("last_seen", now())
        return users[s.getString("user_id")]?.also { it.put("last_seen", now()) }
    }

    fun presenceOf(u: JSONObject): String =
        if (now() - u.optLong("last_seen") > 120_000L) "offline" else u.optString("status", "online")

    /** A user as the app reads it (User.kt): no password, a presence block. */
    fun userView(u: JSONObject): JSONObject {
        val out = JSONObject(u.toString())
        out.remove("password")
        val room = u.optJSONObject("in_room")
        out.put("presence", obj("presence" to presenceOf(u), "game" to u.optString("game_status"), "in_room" to room))
        return out
    }

    fun userView(id: String): JSONObject? = users[id]?.let { userView(it) }

    // ---- hubs --------------------------------------------------------------
    fun newBoard(owner: JSONObject, name: String, visibility: String = "public", joinMode: String = "open",
                 game: String = "", genre: String = ""): JSONObject {
        val b = obj("id" to id("b"), "name" to name, "owner_id" to owner.getString("id"), "icon_color" to "#FF3B30",
            "description" to "", "rules" to "", "banner_url" to "", "visibility" to visibility, "join_mode" to joinMode,
            "game" to game, "games" to arr(if (game.isBlank()) emptyList() else listOf(game)), "platforms" to JSONArray(),
            "genre" to genre, "automod" to obj("banned_words" to JSONArray()), "pro" to false, "created_at" to now())
        boards[b.getString("id")] = b
        members[b.getString("id")] = LinkedHashMap()
        join(b.getString("id"), owner.getString("id"), "owner")
        return b
    }

    fun join(boardId: String, userId: String, role: String = "member"): JSONObject {
        val rows = members.getOrPut(boardId) { LinkedHashMap() }
        rows[userId]?.let { return it }
        val row = obj("user_id" to userId, "role" to role, "role_id" to role, "role_name" to role.replaceFirstChar { it.uppercase() },
            "joined_at" to now(), "banned" to 0, "muted" to false, "muted_until" to 0L, "note" to "", "tags" to JSONArray())
        rows[userId] = row
        return row
    }

    /** The caller's membership row, when they are in the hub and not banned. */
    fun member(boardId: String, userId: String): JSONObject? =
        members[boardId]?.get(userId)?.takeIf { it.optInt("banned") == 0 }

    fun board(id: String): JSONObject = boards[id] ?: fail(404, "not found")

    fun requireMember(boardId: String, userId: String): JSONObject {
        board(boardId)
        return member(boardId, userId) ?: fail(403, "not a member")
    }

    /** A member who may post [text] in the hub: refused while muted, or when it uses one of the hub's banned words. */
    fun requirePoster(boardId: String, userId: String, text: String): JSONObject {
        val m = requireMember(boardId, userId)
        val until = m.optLong("muted_until")
        if (m.optBoolean("muted") && (until == 0L || until > now())) fail(403, "You're muted in this hub for now.")
        val words = board(boardId).optJSONObject("automod")?.optJSONArray("banned_words") ?: JSONArray()
        for (i in 0 until words.length()) {
            val w = words.optString(i).trim()
            if (w.isNotEmpty() && Regex("\\b" + Regex.escape(w) + "\\b", RegexOption.IGNORE_CASE).containsMatchIn(text))
                fail(422, "This hub doesn't allow the word \"$w\".")
        }
        return m
    }

    fun activeMembers(boardId: String): List<String> =
        members[boardId]?.values?.filter { it.optInt("banned") == 0 }?.map { it.getString("user_id") } ?: emptyList()

    fun boardsOf(userId: String): List<JSONObject> = boards.values.filter { member(it.getString("id"), userId) != null }

    /** A hub as the app reads it (Board.kt), with the caller's role when they are in it. */
    fun boardView(b: JSONObject, viewerId: String?): JSONObject {
        val out = JSONObject(b.toString())
        val bid = b.getString("id")
        val ids = activeMembers(bid)
        viewerId?.let { member(bid, it) }?.let { out.put("role", it.getString("role")) }
        out.put("member_count", ids.size)
        out.put("online_count", ids.count { id -> users[id]?.let { presenceOf(it) != "offline" } == true })
        out.put("room_now", pins.values.count { it.optString("board_id") == bid && it.optString("type") == "booth" && it.optString("status") == "live" })
        return out
    }

    // ---- squads ------------------------------------------------------------
    fun newSquad(owner: JSONObject, name: String, homeBoardId: String? = null): JSONObject {
        val s = obj("id" to id("q"), "name" to name, "owner_id" to owner.getString("id"), "home_board_id" to homeBoardId,
            "rows" to arr(listOf(obj("user_id" to owner.getString("id"), "role" to "captain", "state" to "active"))))
        squads[s.getString("id")] = s
        return s
    }

    fun squadRows(s: JSONObject): List<JSONObject> = (0 until s.getJSONArray("rows").length()).map { s.getJSONArray("rows").getJSONObject(it) }

    fun squadRow(s: JSONObject, userId: String) = squadRows(s).firstOrNull { it.getString("user_id") == userId }

    fun addToSquad(s: JSONObject, userId: String, state: String = "active", role: String = "member") {
        if (squadRow(s, userId) == null) s.getJSONArray("rows").put(obj("user_id" to userId, "role" to role, "state" to state))
    }

    fun squad(id: String): JSONObject = squads[id] ?: fail(404, "not found")

    /** A squad as the app reads it (Squad.kt): member rows carry the user fields. */
    fun squadView(s: JSONObject): JSONObject {
        val out = JSONObject(s.toString())
        out.remove("rows")
        out.put("members", arr(squadRows(s).mapNotNull { r ->
            userView(r.getString("user_id"))?.put("user_id", r.getString("user_id"))?.put("role", r.getString("role"))?.put("state", r.getString("state"))
        }))
        return out
    }

    fun squadsOf(userId: String) = squads.values.filter { squadRow(it, userId) != null }

    // ---- pins --------------------------------------------------------------
    fun newPin(boardId: String, author: JSONObject?, type: String, title: String, body: String = "",
               data: JSONObject = JSONObject(), status: String = "active"): JSONObject {
        val p = obj("id" to id("p"), "board_id" to boardId, "type" to type, "title" to title, "body" to body,
            "status" to status, "data" to data, "owner_pinned" to false, "created_at" to now(),
            "author_id" to author?.getString("id"), "comment_count" to 0, "last_comment" to null, "reactions" to JSONArray())
        pins[p.getString("id")] = p
        return p
    }

    fun pin(id: String): JSONObject = pins[id] ?: fail(404, "not found")

    /** A pin as [viewerId] reads it (Pin.kt, PinCard.kt). */
    fun pinView(p: JSONObject, viewerId: String): JSONObject {
        val out = JSONObject(p.toString())
        out.remove("author_id")
        out.put("author", p.optString("author_id").let { if (p.isNull("author_id")) null else userView(it) } ?: JSONObject.NULL)
        for (hook in pinViewHooks) hook(p, out, viewerId)
        return out
    }

    // ---- people --------------------------------------------------------------
    fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    fun areFriends(a: String, b: String) = (a to b) in friends

    fun befriend(a: String, b: String) {
        friends.add(a to b); friends.add(b to a)
        friendRequests.remove(a to b); friendRequests.remove(b to a)
    }

    /** "friends", "sent" (viewer asked), "incoming" (they asked) or "none". */
    fun friendState(viewer: String, other: String) = when {
        areFriends(viewer, other) -> "friends"
        (viewer to other) in friendRequests -> "sent"
        (other to viewer) in friendRequests -> "incoming"
        else -> "none"
    }

    /** Custom roles by id: {id, board_id, name, perms}; the built-ins "officer" and "member" are not stored. */
    val roles = LinkedHashMap<String, JSONObject>()

    /** Whether a member may use the officer tool [key] (the app's PERM_MENU): owner and built-in Officer hold all. */
    fun can(boardId: String, userId: String, key: String): Boolean {
        val m = member(boardId, userId) ?: return false
        if (m.optString("role") == "owner" || m.optString("role_id") == "officer") return true
        val perms = roles[m.optString("role_id")]?.optJSONArray("perms") ?: return false
        return (0 until perms.length()).any { perms.optString(it) == key }
    }

    /** Appends an admin action to the hub's mod log. */
    fun log(boardId: String, actorId: String, action: String, targetName: String) {
        modlog.getOrPut(boardId) { ArrayList() }.add(obj("id" to id("l"), "actor_name" to (users[actorId]?.optString("display_name") ?: ""),
            "action" to action, "target_name" to targetName, "created_at" to now()))
    }

    /** A member's Showed-Up record in a hub, from the attendance marks on its pins; null before any mark. */
    fun showedUp(boardId: String, userId: String): Any? {
        val row = members[boardId]?.get(userId) ?: return JSONObject.NULL
        val committed = row.optInt("committed")
        if (committed == 0) return JSONObject.NULL
        val attended = row.optInt("attended")
        return obj("score" to attended * 100 / committed, "attended" to attended, "committed" to committed)
    }

    // ---- notifications and media --------------------------------------------
    fun notify(userId: String, type: String, data: JSONObject) {
        notifications.getOrPut(userId) { ArrayList() }.add(0,
            obj("id" to id("n"), "type" to type, "is_read" to 0, "created_at" to now(), "data" to data))
    }

    fun store(part: Part): String {
        val id = id("m")
        media[id] = Raw(part.mime, part.bytes)
        return "/api/media/$id/" + part.filename.replace(Regex("[^\\w.-]"), "_")
    }

    /** A fresh server's world: a few people, hubs, a squad and pins. Everyone's password is "corkboard". */
    fun seed() {
        val mara = newUser("mara", displayName = "Mara Quinn")
        val devon = newUser("devon", displayName = "Devon Hale")
        val juno = newUser("juno", displayName = "Juno Park")
        val raid = newBoard(mara, "Night Raid Crew", game = "Destiny 2", genre = "Raids")
            .put("description", "Weekly raids and late-night strikes.")
        join(raid.getString("id"), devon.getString("id"))
        newBoard(devon, "Chill Builders", joinMode = "approval", game = "Minecraft", genre = "Sandbox")
            .put("description", "Slow builds, no rush.")
        newBoard(juno, "Quiet Ops", visibility = "private", joinMode = "invite", game = "Valorant", genre = "FPS")
        val squad = newSquad(mara, "Fireteam", raid.getString("id"))
        addToSquad(squad, devon.getString("id"))
        newPin(raid.getString("id"), mara, "post", "Raid night is Friday", "Bring your best loadout.")
    }
}
