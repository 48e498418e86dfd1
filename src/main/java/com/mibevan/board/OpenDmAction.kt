/*
 * Pushes a dm thread screen for this user with a handler that reselects the current tab.
 */
package com.mibevan.board

internal class OpenDmAction(
    private val activity: MainActivity,
    private val user: User
) : () -> Unit {
    override fun invoke() {
        activity.push(
            dmThreadScreen(activity, "dm", user.id, user.displayName),
            ReselectTabOnPop(activity)
        )
    }
}
