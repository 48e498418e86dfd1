package com.mibevan.board

import org.json.JSONObject

/** After marking the notification read, refresh the badge. */
class NotifJoinReadRefresh(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    /**
     * The badge refreshes even if marking read failed; result is ignored.
     */
    override fun invoke(res: JSONObject?, err: ApiException?) = activity.refreshNotifBadge()
}
