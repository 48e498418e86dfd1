/*
 * Sends a DELETE for this board's path and passes the reply to BoardSettingsDeleteResult.
 */
package com.mibevan.board

internal class BoardSettingsDeleteRequest(private val board: Board, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
            Api.request("DELETE", "/boards/" + board.id, null, BoardSettingsDeleteResult(activity, board))
        }
}
