/*
 * Handles an unfollow reply: an error only toasts, and success clears the shared following flag
 * and repaints the follow row without a toast.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class UnfollowCallback(
    private val activity: MainActivity,
    private val following: Ref.BooleanRef,
    private val followRow: LinearLayout,
    private val followBtn: Ref.ObjectRef<LinearLayout?>,
    private val ctx: MainActivity,
    private val user: User
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            activity.toast(e.message ?: "Couldn't unfollow")
            return
        }
        // Clearing the flag first lets paintFollow see the new value.
        following.element = false
        ProfileScreenHelpers.paintFollow(followRow, followBtn, ctx, following, user, activity)
    }
}
