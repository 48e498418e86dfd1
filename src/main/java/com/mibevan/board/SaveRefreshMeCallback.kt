/*
 * Replaces the signed-in user from a /me reply, keeping the old user when the reply has no user
 * object, then refreshes the top avatar.
 */
package com.mibevan.board

import org.json.JSONObject

internal class SaveRefreshMeCallback(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        activity.me = res?.optJSONObject("user")?.let { User(it) } ?: activity.me
        activity.refreshTopAvatar()
    }
}
