/*
 * Handles a resolve reply for a queue item: an error becomes a toast, while success confirms with
 * a toast and reloads the board's queue into the same container.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

// Mirror of DismissCallback.
internal class ResolveCallback(
    private val activity: MainActivity,
    private val cur: Board,
    private val qBox: LinearLayout,
    private val ctx: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            activity.toast(e.message ?: "Couldn't resolve")
            return
        }
        activity.toast("Resolved")
        safetyScreenLoadQueue(cur, qBox, ctx, activity)
    }
}
