/*
 * Handles the dismiss reply for a safety queue item: an error becomes a toast, while success
 * toasts and reloads the queue for the same board and container.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class DismissCallback(
    private val activity: MainActivity,
    private val cur: Board,
    private val qBox: LinearLayout,
    private val ctx: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            activity.toast(e.message ?: "Couldn't dismiss")
            return
        }
        activity.toast("Dismissed")
        safetyScreenLoadQueue(cur, qBox, ctx, activity)
    }
}
