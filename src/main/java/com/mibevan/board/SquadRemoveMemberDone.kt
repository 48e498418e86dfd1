/*
 * Handles the member-removal reply like the role change: a toast, an optional squad upsert,
 * convergeSession, then goBack.
 */
package com.mibevan.board

import org.json.JSONObject

class SquadRemoveMemberDone(val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) { activity.toast(e.message ?: "Couldn't remove") }
        else {
            activity.toast("Removed from the squad")
            // A missing or empty squad object skips the upsert.
            val ob = res?.o("squad"); if (ob != null && ob.length() > 0) Squad(ob).let { activity.applySquadUpsert(it) }
            activity.convergeSession(); activity.goBack()
        }
    }
}
