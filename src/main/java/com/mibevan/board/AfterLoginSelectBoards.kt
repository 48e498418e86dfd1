/*
 * Callable that switches the activity to the "boards" tab when invoked.
 */
package com.mibevan.board

class AfterLoginSelectBoards(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        activity.selectTab("boards")
    }
}
