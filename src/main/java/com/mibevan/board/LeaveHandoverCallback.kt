/*
 * Runs after a handover reply: an error shows a toast and stops, so the leave request is sent only
 * once the handover has succeeded.
 */
package com.mibevan.board

internal class LeaveHandoverCallback(
    private val activity: MainActivity,
    private val board: Board,
) : (org.json.JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: org.json.JSONObject?, terr: ApiException?) {
        if (terr != null) {
            activity.toast(terr.message ?: "Couldn't hand it over")
            return
        }
        Api.request("POST", "/boards/${board.id}/leave", org.json.JSONObject(), LeaveRequestCallback(activity, board))
    }
}
