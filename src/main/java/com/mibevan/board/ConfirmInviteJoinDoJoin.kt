/*
 * Callable holding an invite code, which it passes to doInviteJoin when invoked.
 */
package com.mibevan.board

class ConfirmInviteJoinDoJoin(
    private val activity: MainActivity,
    private val code: String,
) : () -> Unit {
    override operator fun invoke() {
        activity.doInviteJoin(code)
    }
}
