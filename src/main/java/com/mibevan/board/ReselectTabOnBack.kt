/*
 * Calls selectTab with the activity's current tab each time it runs.
 */
package com.mibevan.board

internal class ReselectTabOnBack(private val activity: MainActivity) : () -> Unit {
    override fun invoke() =
        activity.selectTab(activity.currentTab)
}
