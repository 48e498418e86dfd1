package com.mibevan.board

// Extracted lambda / object expression in personRow140.
class PersonRowRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // currentTab is read when this runs, not when it is built.
        activity.selectTab(activity.currentTab)
    }
}
