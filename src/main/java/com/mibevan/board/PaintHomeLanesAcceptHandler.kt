/*
 * Handles the API reply to accepting an invite. On error it toasts the exception message, or a
 * fallback when that is null. Otherwise it toasts success, revalidates the session and repaints
 * the home lanes after a delay.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Result of accepting an invite: toast, then repaint the lanes. */
internal class PaintHomeLanesAcceptHandler(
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
            activity.toast(e.message ?: "Could not accept")
        } else {
            activity.toast("You are in")
            // Refresh the session before the lanes repaint.
            activity.revalidateSession()
            // The repaint runs 700 ms later on mainHandler, not inline, and reuses the same boxes
            // and the shared onlineFp holder.
            mainHandler.postDelayed({
                boardsScreenPaintHomeLanes(
                    invitesBox, activity, ctx,
                    onlineFp, onlineStrip, listBox, upcomingBox,
                )
            }, 700)
        }
    }
}
