package com.mibevan.board

import org.json.JSONObject

// Used by inviteToSquadSheet.
class InviteToSquadResult(
    private val activity: MainActivity,
    private val user: User,
    private val squad: Squad,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) {
            activity.toast(err.message ?: "Couldn't invite")
            return
        }
        // Upsert the returned squad locally when the response carries a
        // non-empty one; otherwise fall through and let convergeSession
        // pull it.
        val landed = res?.o("squad")?.takeIf { it.length() > 0 }
        if (landed != null) {
            activity.applySquadUpsert(Squad(landed)); activity.toast("${user.displayName} is in ${squad.name}")
        } else activity.toast("Invite sent to ${user.displayName}")
        // Runs on both success paths; errors return before reaching it.
        activity.convergeSession()
    }
}
