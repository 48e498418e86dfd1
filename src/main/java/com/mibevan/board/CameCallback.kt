/*
 * Reports marking a user as came: an error toasts its message or a fallback, and success toasts
 * the user's name and then calls onChanged.
 */
package com.mibevan.board

import org.json.JSONObject

internal class CameCallback(
    private val activity: MainActivity,
    private val user: User,
    private val onChanged: () -> Unit
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't save that")
        else { activity.toast("${user.displayName} marked as came"); onChanged() }
    }
}
