/*
 * Opens the send pin picker sheet for this user when invoked.
 */
package com.mibevan.board

internal class SendPinAction(
    private val activity: MainActivity,
    private val user: User
) : () -> Unit {
    override fun invoke() {
        sendPinPickerSheet(activity, user)
    }
}
