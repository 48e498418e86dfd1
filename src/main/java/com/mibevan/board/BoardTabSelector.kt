/*
 * Switches the activity to the board tab when invoked as a callback.
 */
package com.mibevan.board

class BoardTabSelector(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectTab("board")
    }
}
