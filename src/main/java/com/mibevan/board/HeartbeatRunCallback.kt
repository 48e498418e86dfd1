/*
 * Callback that discards both the response and any error it receives.
 */
package com.mibevan.board

import org.json.JSONObject

object HeartbeatRunCallback : (JSONObject?, ApiException?) -> Unit {
    override operator fun invoke(obj: JSONObject?, e: ApiException?) {}
}
