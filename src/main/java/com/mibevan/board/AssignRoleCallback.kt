/*
 * Reports a role assignment: an error toasts its message or a fallback, and success toasts the
 * member's name with the role's name and then runs onDone.
 */
package com.mibevan.board

import org.json.JSONObject

internal class AssignRoleCallback(
    private val activity: MainActivity,
    private val name: String,
    private val rj: JSONObject,
    private val onDone: () -> Unit
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't set the role")
        else { activity.toast("$name is now ${rj.s("name")}"); onDone() }
    }
}
