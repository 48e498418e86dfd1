package com.mibevan.board

import org.json.JSONObject

/** Refreshes the notification badge once the request completes. */
class NotifPullInReadRefresh(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    /**
     * Runs whether the request succeeded or failed; both arguments are ignored.
     */
    override fun invoke(res: JSONObject?, err: ApiException?) = activity.refreshNotifBadge()
}
