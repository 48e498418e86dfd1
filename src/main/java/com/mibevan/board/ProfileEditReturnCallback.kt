/*
 * Runs the stored profileEditReturn if it is set; when it is null, the current tab is reselected
 * instead.
 */
package com.mibevan.board

internal class ProfileEditReturnCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.profileEditReturn?.invoke() ?: activity.selectTab(activity.currentTab) }
}
