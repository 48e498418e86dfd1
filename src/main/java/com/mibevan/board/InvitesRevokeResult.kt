/*
 * Handles the invite revoke reply: an error shows its message or a fallback, while success shows a
 * toast and reloads the invite list into listBox.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class InvitesRevokeResult(private val activity: MainActivity, private val board: Board, private val listBox: LinearLayout, private val ctx: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    /**
     * Unlike the mint handler, a null reply without an error still counts as success here.
     */
    override fun invoke(json: JSONObject?, e: ApiException?) {
            if (e != null) {
                    activity.toast(e.message ?: "Couldn't revoke")
                    return
                                                }
            activity.toast("Revoked")
            invitesLoadList(board, listBox, ctx, activity)
        }
}
