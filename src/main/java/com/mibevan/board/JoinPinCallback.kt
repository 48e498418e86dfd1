/*
 * Opens the booth lobby for a joined pin, switching boards first when the pin belongs to a board
 * other than the current one.
 */
package com.mibevan.board

import org.json.JSONObject

class JoinPinCallback(
    private val activity: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // A null result is treated like an error.
        if (err != null || res == null) {
            activity.toast("That room is gone")
        } else {
            val p = Pin(res.o("pin"))
            // A null current board never equals the pin's board id, so the boards are reloaded
            // first.
            if (p.boardId != (activity.board?.id)) activity.loadBoards {
                val hit = activity.boards.firstOrNull { it.id == p.boardId }
                if (hit != null) activity.switchBoard(hit)
                // The lobby is pushed even if no loaded board matches the pin, and going back
                // reselects the current tab.
                activity.push(boothLobbyScreen(activity, p), { activity.selectTab(activity.currentTab) })
            }
            else activity.push(
                boothLobbyScreen(activity, p),
                { activity.selectTab(activity.currentTab) })
        }
    }
}
