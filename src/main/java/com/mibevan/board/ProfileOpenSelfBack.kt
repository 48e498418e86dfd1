package com.mibevan.board

/** Re-selects the current tab. */
class ProfileOpenSelfBack(private val activity: MainActivity) : () -> Unit {
    /**
     * Reads currentTab when invoked, not when this object is created.
     */
    override fun invoke() = activity.selectTab(activity.currentTab)
}
