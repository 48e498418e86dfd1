/*
 * Returns to the boards tab when leaving the bad-invite screen.
 */
package com.mibevan.board

internal class JoinCodeBadInviteBack(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectTab("boards")
    }
}
