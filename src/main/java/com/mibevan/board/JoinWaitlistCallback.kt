/*
 * Reports joining a waitlist: an error toasts, and success toasts, with the place when known, then
 * calls onChanged.
 */
package com.mibevan.board

import org.json.JSONObject

internal class JoinWaitlistCallback(
    private val activity: MainActivity,
    private val onChanged: () -> Unit
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't join the waitlist")
        else {
            // Position 3 gives "On the waitlist · place 3"; a null reply or a missing position
            // leaves the suffix empty.
            val pos = if (res != null && res.has("position")) " · place ${res.i("position")}" else ""
            activity.toast("On the waitlist$pos"); onChanged()
        }
    }
}
