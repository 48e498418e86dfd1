/*
 * Callable that switches the activity to the "board" tab when invoked.
 */
package com.mibevan.board

class DoInviteJoinSelectBoard(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        activity.selectTab("board")
    }
}
