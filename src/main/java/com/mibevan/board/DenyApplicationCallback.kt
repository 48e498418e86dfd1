/*
 * Reports denying an application: an error only toasts. Success toasts and reloads the application
 * list into the box, but does not converge the session as approval does.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class DenyApplicationCallback(
    private val activity: MainActivity,
    private val board: Board,
    private val box: LinearLayout,
    private val ctx: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't deny")
        else { activity.toast("Denied"); reloadApplications(board, box, ctx, activity) }
    }
}
