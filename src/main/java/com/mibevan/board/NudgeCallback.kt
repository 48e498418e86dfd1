/*
 * Toasts the result of a nudge, showing the error message or a fallback on failure, and changes
 * nothing else.
 */
package com.mibevan.board

import org.json.JSONObject

internal class NudgeCallback(
    private val activity: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        activity.toast(if (err != null) (err.message ?: "Couldn't nudge") else "Reminder sent to the roster")
    }
}
