/*
 * Switches to the board whose id is bid, else selects the "board" tab; it toasts "You're in"
 * either way.
 */
package com.mibevan.board

class DoInviteJoinSwitchBoard(
    private val activity: MainActivity,
    private val bid: String,
) : () -> Unit {
    override operator fun invoke() {
        val b = activity.boards.find { it.id == bid }
        if (b != null) activity.switchBoard(b) else activity.selectTab("board")
        activity.toast("You're in")
    }
}
