/*
 * Handles the follow reply: success sets the shared following flag and repaints the follow row,
 * and either way a toast reports the outcome.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class FollowCallback(
    private val activity: MainActivity,
    private val following: Ref.BooleanRef,
    private val user: User,
    private val followRow: LinearLayout,
    private val followBtn: Ref.ObjectRef<LinearLayout?>,
    private val ctx: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        val msg: String
        if (e != null) {
            msg = e.message ?: "Couldn't follow"
        } else {
            // The flag is set before repainting so that paintFollow, which is handed the same ref,
            // sees the new value.
            following.element = true
            ProfileScreenHelpers.paintFollow(followRow, followBtn, ctx, following, user, activity)
            msg = "Following " + user.displayName
        }
        activity.toast(msg)
    }
}
