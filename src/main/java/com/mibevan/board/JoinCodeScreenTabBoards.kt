/*
 * Selects the boards tab, a fixed tab rather than the current one.
 */
package com.mibevan.board

internal class JoinCodeScreenTabBoards(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectTab("boards")
    }
}
