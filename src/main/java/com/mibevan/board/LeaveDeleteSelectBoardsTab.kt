/*
 * No-argument action that selects the "boards" tab; LeaveDeleteResult passes it to loadBoards as
 * the callback.
 */
package com.mibevan.board

internal class LeaveDeleteSelectBoardsTab(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab("boards") }
}
