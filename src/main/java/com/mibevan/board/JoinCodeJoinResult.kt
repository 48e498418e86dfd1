package com.mibevan.board

import org.json.JSONObject

internal class JoinCodeJoinResult(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(jres: JSONObject?, jerr: ApiException?) {
        // Invite errors are checked before status 0, which is shown as a connection failure.
        if (jerr == null && jres != null) {
            // The board to open comes from the join response, not the code.
            val bid = jres.s("board_id"); activity.loadBoards(JoinCodeSwitchBoard(activity, bid))
        } else if (isInviteError(jerr)) activity.push(
            activity.inviteBadScreen(),
            JoinCodeBadInviteBack(activity)
        )
        else if (jerr?.status == 0) activity.toast("Couldn't reach Mibevan. Check your connection.")
        else activity.toast(jerr?.message ?: "That invite didn't work")
    }
}
