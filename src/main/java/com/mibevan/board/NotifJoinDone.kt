package com.mibevan.board

import org.json.JSONObject

/** Marks the notification read, then reloads the boards and switches to the joined one. */
class NotifJoinDone(
    private val notif: Notif,
    private val activity: MainActivity,
    private val bid: String,
) : () -> Unit {
    override fun invoke() {
        // The read request's outcome only refreshes the badge, never blocks the board switch.
        Api.request("POST", "/notifications/read", JSONObject().put("id", notif.id),
            NotifJoinReadRefresh(activity))
        // The reload starts here, not inside the read callback, so it does not wait.
        activity.loadBoards(NotifJoinBoardSwitch(activity, bid))
    }
}
