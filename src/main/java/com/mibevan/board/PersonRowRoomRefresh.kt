package com.mibevan.board

// Extracted lambda / object expression in personRow140.
class PersonRowRoomRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // currentTab is read when this runs, so later tab changes count.
        activity.selectTab(activity.currentTab)
    }
}
