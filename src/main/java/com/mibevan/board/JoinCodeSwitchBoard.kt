/*
 * Switches to the loaded board whose id equals the joined board_id, if found; the toast shows
 * either way.
 */
package com.mibevan.board

internal class JoinCodeSwitchBoard(private val activity: MainActivity, private val bid: String) : () -> Unit {
    override fun invoke() {
        activity.boards.firstOrNull { it.id == bid }?.let { activity.switchBoard(it) }; activity.toast("You are in")
    }
}
