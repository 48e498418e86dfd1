package com.mibevan.board

/**
 * OpenPeopleAction's return hook; reads currentTab at call time.
 */
internal class ReselectTabOnBack(private val profileScreen: MainActivity) : () -> Unit {
    override fun invoke() =
        profileScreen.selectTab(profileScreen.currentTab)
}
