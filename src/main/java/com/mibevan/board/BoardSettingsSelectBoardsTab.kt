/*
 * No-argument action that switches the activity to the "boards" tab, handed to loadBoards as its
 * callback.
 */
package com.mibevan.board

internal class BoardSettingsSelectBoardsTab(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab("boards") }
}
