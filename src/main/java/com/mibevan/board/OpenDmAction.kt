package com.mibevan.board

// Owns the DM-thread push it triggers.
internal class OpenDmAction(
    private val profileScreen: MainActivity,
    private val user: User
) : () -> Unit {
    /**
     * The thread is keyed by user id; the display name is its title.
     */
    override fun invoke() {
        profileScreen.push(
            dmThreadScreen(profileScreen, "dm", user.id, user.displayName),
            ReselectTabOnPop(profileScreen)
        )
    }
}
