/*
 * Follows the accept handler's flow for a declined invite. An error toasts its message or "Could
 * not decline". Success toasts, revalidates the session and schedules a lane repaint.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PaintHomeLanesDeclineHandler(
    private val activity: MainActivity,
    private val invitesBox: LinearLayout,
    private val ctx: MainActivity,
    private val onlineFp: Ref.ObjectRef<String>,
    private val onlineStrip: LinearLayout,
    private val listBox: LinearLayout,
    private val upcomingBox: LinearLayout,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(response: JSONObject?, e: ApiException?) {
        if (e != null) {
            activity.toast(e.message ?: "Could not decline")
        } else {
            activity.toast("Declined")
            activity.revalidateSession()
            // The repaint is deferred 700 ms on mainHandler and reuses the captured boxes and
            // onlineFp holder.
            mainHandler.postDelayed({
                boardsScreenPaintHomeLanes(
                    invitesBox, activity, ctx,
                    onlineFp, onlineStrip, listBox, upcomingBox,
                )
            }, 700)
        }
    }
}
