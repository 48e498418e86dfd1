package com.mibevan.board

/** Revalidates the session, then runs [done]. */
internal class BoardsScreenRevalidate(
    private val activity: MainActivity,
    private val done: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // done runs only after revalidateSession returns; if that call throws, done is skipped.
        activity.revalidateSession()
        done()
    }
}
