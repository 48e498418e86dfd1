/*
 * Callable that calls the activity's showAuth with null when invoked.
 */
package com.mibevan.board

class RestoreSessionShowAuth(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        activity.showAuth(null)
    }
}
