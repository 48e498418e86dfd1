/*
 * Back action for the hub preview that reselects whichever tab is current.
 */
package com.mibevan.board

internal class SearchPreviewBack(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectTab(activity.currentTab)
    }
}
