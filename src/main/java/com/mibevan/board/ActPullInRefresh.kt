package com.mibevan.board

/** Pull on an in-app tab re-renders the current tab. */
internal class ActPullInRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Selecting the current tab again re-renders it without switching tabs.
        activity.selectTab(activity.currentTab)
    }
}
