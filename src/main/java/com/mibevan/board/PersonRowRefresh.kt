/*
 * Refreshes the view by selecting the activity's current tab again.
 */
package com.mibevan.board

// Used by personRow.
class PersonRowRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectTab(activity.currentTab)
    }
}
