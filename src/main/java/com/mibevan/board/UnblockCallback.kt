/*
 * Handles an unblock reply: an error toasts its message or a fallback, and success toasts, then
 * reloads the block list into the same container.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class UnblockCallback(
    private val activity: MainActivity,
    private val blockBox: LinearLayout,
    private val ctx: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            activity.toast(e.message ?: "Couldn't unblock")
            return
        }
        activity.toast("Unblocked")
        safetyScreenLoadBlocks(blockBox, ctx, activity)
    }
}
