/*
 * Reselects the tab the activity currently shows, re-running its selection.
 */
package com.mibevan.board

class ComposerSheetTabReselect(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectTab(activity.currentTab)
    }
}
