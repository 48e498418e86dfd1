/*
 * Handles the public-join reply and keeps the search result so the later switch can find the board
 * by its id.
 */
package com.mibevan.board

import org.json.JSONObject

internal class SearchJoinResult(private val activity: MainActivity, private val j: JSONObject) :
    (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err == null && res != null) activity.loadBoards(SearchSwitchBoard(activity, j)) else activity.toast(
            err?.message ?: "Couldn't join"
        )
    }
}
