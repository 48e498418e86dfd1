/*
 * Posts role "member" for user m in this squad; SquadMakeMemberDone handles the reply.
 */
package com.mibevan.board

import org.json.JSONObject

class SquadMakeMember(val squad: Squad, val m: User, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Api.request("POST", "/squads/" + squad.id + "/members/" + m.id + "/role", JSONObject().put("role", "member"), SquadMakeMemberDone(activity))
    }
}
