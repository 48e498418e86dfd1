/*
 * Switches to the loaded board whose id matches the search result's id, then shows the toast even
 * if none matched.
 */
package com.mibevan.board

import org.json.JSONObject

internal class SearchSwitchBoard(private val activity: MainActivity, private val j: JSONObject) : () -> Unit {
    override fun invoke() {
        activity.boards.firstOrNull { it.id == j.s("id") }?.let { activity.switchBoard(it) }
        activity.toast("You are in")
    }
}
