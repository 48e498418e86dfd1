/*
 * When run, passes the activity's current tab back to selectTab.
 */
package com.mibevan.board

internal class ReselectTabOnPop(private val activity: MainActivity) : () -> Unit {
    override fun invoke() =
        activity.selectTab(activity.currentTab)
}
