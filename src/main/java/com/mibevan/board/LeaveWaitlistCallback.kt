/*
 * Reports leaving a waitlist: an error toasts its message or a fallback, and success toasts and
 * then calls onChanged.
 */
package com.mibevan.board

import org.json.JSONObject

internal class LeaveWaitlistCallback(
    private val activity: MainActivity,
    private val onChanged: () -> Unit
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't leave")
        else { activity.toast("Off the waitlist"); onChanged() }
    }
}
