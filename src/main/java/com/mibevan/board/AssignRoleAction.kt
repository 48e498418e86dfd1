/*
 * Posts a role change for one board member, sending the role's id as role_id, and hands the reply
 * to AssignRoleCallback along with the display name and role.
 */
package com.mibevan.board

import org.json.JSONObject

internal class AssignRoleAction(
    private val board: Board,
    private val member: JSONObject,
    private val rj: JSONObject,
    private val activity: MainActivity,
    private val name: String,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        Api.request("POST", "/boards/${board.id}/members/${member.s("id")}/role",
            JSONObject().put("role_id", rj.s("id")),
            AssignRoleCallback(activity, name, rj, onDone))
    }
}
