/*
 * Wraps a squad JSON object and reads its fields once, at construction. Role and state lookups
 * scan the member rows, matching a user on either the id or user_id field.
 */
package com.mibevan.board

import org.json.JSONObject

class Squad(val j: JSONObject) {
    val id = j.s("id"); val name = j.s("name"); val ownerId = j.s("owner_id")
    val homeBoardId = j.sn("home_board_id")
    val members = j.a("members").objs().map { User(it) }
    val memberRows = j.a("members").objs()
    /**
     * Gives an empty string when no row matches.
     */
    fun roleOf(userId: String): String = memberRows.firstOrNull { it.s("id") == userId || it.s("user_id") == userId }?.s("role") ?: ""
    fun stateOf(userId: String): String = memberRows.firstOrNull { it.s("id") == userId || it.s("user_id") == userId }?.s("state", "active") ?: "active"
    /**
     * The owner counts as captain whatever their row says.
     */
    fun isCaptain(userId: String) = roleOf(userId) == "captain" || ownerId == userId
}
