/*
 * Copies the given text through the activity, labelled with the board's name.
 */
package com.mibevan.board

internal class CopyMembersAction(
    private val activity: MainActivity,
    private val board: Board,
    private val text: String
) : () -> Unit {
    override fun invoke() { activity.copyText("Members of ${board.name}", text) }
}
