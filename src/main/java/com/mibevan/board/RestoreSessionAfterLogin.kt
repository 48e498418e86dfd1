/*
 * Callable that runs the activity's afterLogin step when invoked.
 */
package com.mibevan.board

class RestoreSessionAfterLogin(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        activity.afterLogin()
    }
}
