package com.mibevan.board

/**
 * Reads currentTab when invoked, not when the action is built.
 */
internal class ReselectTabAction(private val profileScreen: MainActivity) : () -> Unit {
    override fun invoke() =
        profileScreen.selectTab(profileScreen.currentTab)
}
