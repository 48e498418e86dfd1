/*
 * Refreshes by selecting the current tab again, and is passed to push along with the lobby screen.
 */
package com.mibevan.board

// Used by personRow.
class PersonRowRoomRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectTab(activity.currentTab)
    }
}
