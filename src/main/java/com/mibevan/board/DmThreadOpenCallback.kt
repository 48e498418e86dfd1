/*
 * Opens the first room from the reply's pins as a booth. An error, or a reply that yields no room,
 * ends in the same toast.
 */
package com.mibevan.board

import org.json.JSONObject

internal class DmThreadOpenCallback(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        val room = res?.a("pins")?.objs()?.firstOrNull()
        if (err != null || room == null) activity.toast("No room on that hub yet") else openBooth(activity, Pin(room))
    }
}
