/*
 * Shows the leave error as a toast, or on success passes the activity and board to
 * leaveDeleteScreenAfterLeave.
 */
package com.mibevan.board

internal class LeaveResultCallback(
    private val activity: MainActivity,
    private val board: Board,
) : (org.json.JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: org.json.JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't leave") else leaveDeleteScreenAfterLeave(activity, board)
    }
}
