/*
 * Pushes the edit-profile screen, paired with ProfileEditReturnCallback as its return action.
 */
package com.mibevan.board

internal class EditProfileOpener(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.push(activity.editProfileScreen(), ProfileEditReturnCallback(activity))
    }
}
