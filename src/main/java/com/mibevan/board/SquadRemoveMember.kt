/*
 * Sends a DELETE on the squad's members path, naming the user in the body as user_id.
 */
package com.mibevan.board

import org.json.JSONObject

class SquadRemoveMember(val squad: Squad, val m: User, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Api.request("DELETE", "/squads/" + squad.id + "/members", JSONObject().put("user_id", m.id), SquadRemoveMemberDone(activity))
    }
}
