/*
 * Handles the role-change reply: an error becomes a toast, otherwise local squad data is refreshed
 * and navigation goes back.
 */
package com.mibevan.board

import org.json.JSONObject

class SquadMakeMemberDone(val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) { activity.toast(e.message ?: "Couldn't change the role") }
        else {
            activity.toast("Role changed")
            // The upsert runs only when a non-empty squad object came back.
            val ob = res?.o("squad"); if (ob != null && ob.length() > 0) Squad(ob).let { activity.applySquadUpsert(it) }
            activity.convergeSession(); activity.goBack()
        }
    }
}
