/*
 * Handles the reply to minting an invite code: a failure shows a toast, while success marks the
 * checklist step, shows the new code in a sheet and reloads the invite list into listBox.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class InvitesMintResult(private val activity: MainActivity, private val board: Board, private val listBox: LinearLayout, private val ctx: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
            // A null reply without an error also counts as failure and gets the fallback message.
            if (err != null || res == null) {
                    activity.toast(err?.message ?: "Couldn't create it")
                    return
                                                }
            val code = res.s("code")
                        // Minting an invite marks the "invite" checklist step done.
                        Session.setChecklist("invite", true)
            activity.inviteCodeSheet(board, code)
            invitesLoadList(board, listBox, ctx, activity)
        }
}
