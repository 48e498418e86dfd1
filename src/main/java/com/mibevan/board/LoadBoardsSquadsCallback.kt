/*
 * Sets the activity's squads from the response, or an empty list when any step yields null, then
 * always calls done.
 */
package com.mibevan.board

import org.json.JSONObject

class LoadBoardsSquadsCallback(
    private val activity: MainActivity,
    private val done: () -> Unit,
) : (JSONObject?, ApiException?) -> Unit {
    override operator fun invoke(sres: JSONObject?, e: ApiException?) {
        activity.squads = sres?.a("squads")?.objs()?.map { Squad(it) } ?: emptyList()
        done()
    }
}
