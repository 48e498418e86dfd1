package com.mibevan.board

import org.json.JSONObject

internal class SearchJoinResult(private val activity: MainActivity, private val j: JSONObject) :
    (JSONObject?, ApiException?) -> Unit {
    override fun invoke(jr: JSONObject?, je: ApiException?) {
        // Success needs both no error and a body; otherwise the error message or a fallback.
        if (je == null && jr != null) activity.loadBoards(SearchSwitchBoard(activity, j)) else activity.toast(
            je?.message ?: "Couldn't join"
        )
    }
}
