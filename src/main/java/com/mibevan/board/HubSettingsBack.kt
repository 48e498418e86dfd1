/*
 * Back action for this screen: returns to the "boards" tab.
 */
package com.mibevan.board

internal class HubSettingsBack(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab("boards") }
}
