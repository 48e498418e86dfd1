/*
 * Redraws the settings screen from the board's current entry in activity.boards, matched by id,
 * then reconverges the session.
 */
package com.mibevan.board

internal class BoardSettingsReload(private val activity: MainActivity, private val board: Board) : () -> Unit {
    override fun invoke() {
            // If no listed board has that id, the screen stays as it is, but convergeSession still
            // runs.
            activity.boards.firstOrNull { it.id == board.id }?.let {
                    val fresh = it
                    activity.setContent(activity.boardSettingsScreen(fresh))
                                                }
            activity.convergeSession()
        }
}
