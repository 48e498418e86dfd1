/*
 * Ignores both the reply and the error: it always refreshes the notification badge and then
 * selects the alerts tab.
 */
package com.mibevan.board

import org.json.JSONObject

internal class NotificationsReadCallback(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) { activity.refreshNotifBadge(); activity.selectTab("alerts") }
}
