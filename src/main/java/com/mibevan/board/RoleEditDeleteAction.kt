package com.mibevan.board

import org.json.JSONObject

// roleEditScreen's delete action. Fires DELETE on
// /boards/:bid/roles/:rid, toasts either "Role deleted" or the error, and
// pops the screen on success.
class RoleEditDeleteAction(
    private val board: Board,
    private val role: JSONObject,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // The request sends no body; the role id is taken from the role's "id" field.
        Api.request("DELETE", "/boards/${board.id}/roles/${role.s("id")}", null) { _, err ->
            if (err != null) activity.toast(err.message ?: "Couldn't delete")
            else {
                activity.toast("Role deleted")
                // Popping happens only on success, so a failed delete stays on this screen.
                activity.goBack()
            }
        }
    }
}
