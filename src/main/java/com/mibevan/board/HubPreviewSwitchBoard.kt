/*
 * Switches to the loaded board whose id matches the joined one, if any; the toast shows either
 * way.
 */
package com.mibevan.board

internal class HubPreviewSwitchBoard(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() {
        activity.boards.firstOrNull { it.id == id }?.let { activity.switchBoard(it) }; activity.toast("You are in")
    }
}
