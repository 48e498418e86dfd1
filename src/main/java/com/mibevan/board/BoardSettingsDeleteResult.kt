/*
 * Handles the board delete reply: an error only shows a toast with its message or a fallback,
 * while success removes the board from the local list, reconverges the session and reloads boards,
 * passing a callback that switches to the boards tab.
 */
package com.mibevan.board

import org.json.JSONObject

internal class BoardSettingsDeleteResult(private val activity: MainActivity, private val board: Board) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
            if (err != null) {
                    activity.toast(err.message ?: "Couldn't delete")
                    return
                                                }
            activity.toast("Hub deleted")
            activity.boards = activity.boards.filter { it.id != board.id }
            activity.convergeSession()
            activity.loadBoards(BoardSettingsSelectBoardsTab(activity))
        }
}
