/*
 * Handles the reply to deleting a board after leaving it, with the same steps as
 * BoardSettingsDeleteResult: a toast on error, or else drop the board locally, reconverge the
 * session and reload boards with a callback that switches to the boards tab.
 */
package com.mibevan.board

import org.json.JSONObject

internal class LeaveDeleteResult(private val activity: MainActivity, private val board: Board) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
                    if (err != null) {
                            activity.toast(err.message ?: "Couldn't delete")
                            return
                        }
                    activity.toast("Hub deleted")
                    activity.boards = activity.boards.filter { it.id != board.id }
                    activity.convergeSession()
                    activity.loadBoards(LeaveDeleteSelectBoardsTab(activity))
                }
}
