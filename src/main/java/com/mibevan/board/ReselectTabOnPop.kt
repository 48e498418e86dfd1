package com.mibevan.board

/**
 * OpenDmAction's pop hook; reselects whatever tab is current then.
 */
internal class ReselectTabOnPop(private val profileScreen: MainActivity) : () -> Unit {
    override fun invoke() =
        profileScreen.selectTab(profileScreen.currentTab)
}
