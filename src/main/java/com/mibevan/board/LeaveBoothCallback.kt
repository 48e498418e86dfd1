/*
 * Accepts the leave response and ignores both its result and its error.
 */
package com.mibevan.board

import org.json.JSONObject

object LeaveBoothCallback : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
    }
}
