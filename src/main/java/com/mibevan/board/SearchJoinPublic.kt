/*
 * Joins a public board from a search result by posting an empty body to a join-public path built
 * from the result's id.
 */
package com.mibevan.board

import org.json.JSONObject

internal class SearchJoinPublic(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        Api.request(
            "POST",
            "/boards/${j.s("id")}/join-public",
            JSONObject(),
            SearchJoinResult(activity, j),
        )
    }
}
