package com.mibevan.board

import org.json.JSONObject

class Squad(val j: JSONObject) {
    val id = s(j, "id"); val name = s(j, "name"); val ownerId = s(j, "owner_id")
    val homeBoardId = sn(j, "home_board_id")
    val members = objs(a(j, "members")).map { User(it) }
    val memberRows = objs(a(j, "members"))
    /**
     * The first row whose "id" or "user_id" matches wins. An unknown user has role "" and state
     * "active".
     */
    fun roleOf(userId: String): String = memberRows.firstOrNull { s(it, "id") == userId || s(it, "user_id") == userId }?.let { s(it, "role") } ?: ""
    fun stateOf(userId: String): String = memberRows.firstOrNull { s(it, "id") == userId || s(it, "user_id") == userId }?.let { s(it, "state", "active") } ?: "active"
    /**
     * The owner counts as captain even without the captain role.
     */
    fun isCaptain(userId: String) = roleOf(userId) == "captain" || ownerId == userId
}
