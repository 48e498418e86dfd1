/*
 * Invoking this reselects whatever tab the activity currently has.
 */
package com.mibevan.board

internal class ReselectTabAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() =
        activity.selectTab(activity.currentTab)
}
