package com.mibevan.board

// Owns starting the picker.
internal class SendPinAction(
    private val profileScreen: MainActivity,
    private val user: User
) : () -> Unit {
    /**
     * Opens a fresh picker sheet aimed at this user on each call.
     */
    override fun invoke() {
        sendPinPickerSheet(profileScreen, user)
    }
}
