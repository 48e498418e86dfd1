/*
 * Back action for this screen: returns to the "boards" tab.
 */
package com.mibevan.board

internal class LeaveDeleteBack(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab("boards") }
}
