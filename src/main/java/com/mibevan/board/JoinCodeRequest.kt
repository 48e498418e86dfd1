/*
 * Posts the invite code to /invites/join and passes the reply to JoinCodeJoinResult.
 */
package com.mibevan.board

import org.json.JSONObject

internal class JoinCodeRequest(private val code: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Api.request(
            "POST",
            "/invites/join",
            JSONObject().put("code", code),
            JoinCodeJoinResult(activity),
        )
    }
}
