/*
 * Callable that calls selectTab again with the activity's current tab.
 */
package com.mibevan.board

class FillTopAvatarReselectTab(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        activity.selectTab(activity.currentTab)
    }
}
