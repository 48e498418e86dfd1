/*
 * Selects activity.currentTab again, so the user returns to whichever tab was active.
 */
package com.mibevan.board

internal class ProfileBoxBackCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab(activity.currentTab) }
}
