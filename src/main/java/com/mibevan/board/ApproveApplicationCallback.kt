/*
 * Finishes approving an application: an error only toasts. Success toasts the user's name, reloads
 * the application list into the given box, then converges the session.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class ApproveApplicationCallback(
    private val activity: MainActivity,
    private val user: User,
    private val board: Board,
    private val box: LinearLayout,
    private val ctx: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't approve")
        else { activity.toast("${user.displayName} is in"); reloadApplications(board, box, ctx, activity); activity.convergeSession() }
    }
}
