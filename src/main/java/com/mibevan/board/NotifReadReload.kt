/*
 * Runs after a notification request completes, whatever its result or error: refreshes the badge,
 * then reloads the list into box.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

/** Refreshes the badge and reloads the notification list. */
class NotifReadReload(
    private val activity: MainActivity,
    private val box: LinearLayout,
    private val ctx: MainActivity,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        activity.refreshNotifBadge()
        notificationsScreenLoad(box, ctx, activity)
    }
}
