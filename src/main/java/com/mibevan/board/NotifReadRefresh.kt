package com.mibevan.board

import org.json.JSONObject

/** Refreshes the notification badge once the request completes. */
class NotifReadRefresh(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    /**
     * The badge refreshes on success and failure alike; arguments are unused.
     */
    override fun invoke(res: JSONObject?, err: ApiException?) = activity.refreshNotifBadge()
}
