package com.mibevan.board

class ComposerSheetTabReselect(private val target: MainActivity) : () -> Unit {
    override fun invoke() {
        val activity = target
        // Reselects the tab already shown by passing currentTab back to selectTab.
        activity.selectTab(activity.currentTab)
    }
}
