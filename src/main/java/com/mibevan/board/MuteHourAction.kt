/*
 * Sends a PATCH that mutes one user on this board, and hands the reply to MuteHourResultCallback.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class MuteHourAction(
    private val board: Board,
    private val user: User,
    private val activity: MainActivity,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        Api.request(
            "PATCH", "/boards/${board.id}/members",
            JSONObject().put("user_id", user.id).put("action", "mute").put("duration_minutes", 60),
            MuteHourResultCallback(activity, loadFn),
        )
    }
}
