/*
 * Handles the reply to an invite-code join, sending success, invite errors, an unreachable server
 * and other failures down separate paths.
 */
package com.mibevan.board

import org.json.JSONObject

internal class JoinCodeJoinResult(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err == null && res != null) {
            // The switch step targets the board_id the server returned, not the code.
            val bid = res.s("board_id"); activity.loadBoards(JoinCodeSwitchBoard(activity, bid))
        } else if (isInviteError(err)) activity.push(
            activity.inviteBadScreen(),
            JoinCodeBadInviteBack(activity)
        )
        else if (err?.status == 0) activity.toast("Couldn't reach Mibevan. Check your connection.")
        else activity.toast(err?.message ?: "That invite didn't work")
    }
}
