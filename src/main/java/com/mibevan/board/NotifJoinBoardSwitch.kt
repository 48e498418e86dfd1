package com.mibevan.board

/** After the boards are reloaded, switch to the board with id [bid] if it is present. */
class NotifJoinBoardSwitch(
    private val activity: MainActivity,
    private val bid: String,
) : () -> Unit {
    override fun invoke() {
        // No matching id leaves the current board as is; duplicate ids pick the first.
        val target = activity.boards.firstOrNull { it.id == bid }
        if (target != null) activity.switchBoard(target)
    }
}
