package com.mibevan.board

import org.json.JSONObject

/** Join request callback: shows the error, or runs [done] on success. */
class NotifInviteJoinResult(
    private val activity: MainActivity,
    private val done: () -> Unit,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // A failed join never runs done; the server message wins over the fallback text.
        if (err != null) {
            activity.toast(err.message ?: "Couldn't join")
        } else {
            done()
        }
    }
}
