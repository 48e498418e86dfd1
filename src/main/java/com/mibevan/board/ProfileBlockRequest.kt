/*
 * Posts the user's id to /blocks; ProfileBlockCallback then reports the outcome and leaves the
 * screen on success.
 */
package com.mibevan.board

import org.json.JSONObject

/** Sends the block request for [user]. */
class ProfileBlockRequest(
    private val user: User,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        Api.request("POST", "/blocks", JSONObject().put("blocked_id", user.id),
            ProfileBlockCallback(activity))
    }
}
