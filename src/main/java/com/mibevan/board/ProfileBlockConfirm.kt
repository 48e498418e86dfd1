/*
 * Shows a confirmation sheet naming the user; only confirming it sends the block, through
 * ProfileBlockRequest, so dismissing it does nothing.
 */
package com.mibevan.board

/** Asks for confirmation before blocking [user]. */
class ProfileBlockConfirm(
    private val activity: MainActivity,
    private val user: User,
) : () -> Unit {
    override fun invoke() {
        activity.confirmSheet("Block ${user.displayName}?",
            "You two can't message each other. You can undo this in Safety.") {
            ProfileBlockRequest(user, activity).invoke()
        }
    }
}
