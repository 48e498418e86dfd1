/*
 * Sends a PATCH with action unmute for one user on this board. UnmuteResultCallback toasts the
 * outcome and reloads on success. No duration is sent.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class UnmuteAction(
    private val board: Board,
    private val user: User,
    private val activity: MainActivity,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        Api.request(
            "PATCH", "/boards/${board.id}/members",
            JSONObject().put("user_id", user.id).put("action", "unmute"),
            UnmuteResultCallback(activity, loadFn),
        )
    }
}
