package com.mibevan.board

import org.json.JSONObject

/** Join request callback: shows the error, or runs [done] on success. */
class NotifPublicJoinResult(
    private val activity: MainActivity,
    private val done: () -> Unit,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // done runs only when no error came back; the response body is never read.
        if (err != null) {
            activity.toast(err.message ?: "Couldn't join")
        } else {
            done()
        }
    }
}
