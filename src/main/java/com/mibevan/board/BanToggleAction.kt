/*
 * Toggles a member's ban in a board by sending a PATCH whose banned flag is the opposite of the
 * state passed in, then reports the outcome and re-runs the shared loader.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class BanToggleAction(
    private val board: Board,
    private val user: User,
    private val banned: Boolean,
    private val activity: MainActivity,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>
) : () -> Unit {
    override fun invoke() {
        Api.request(
            "PATCH",
            "/boards/${board.id}/members",
            JSONObject().put("user_id", user.id).put("banned", !banned),
            { r: JSONObject?, e: ApiException? ->
                if (e != null) activity.toast(e.message ?: "No")
                else {
                    // The message is chosen from the state before the request, so banned = true
                    // reads "Unbanned".
                    activity.toast(if (banned) "Unbanned" else "Banned · they can't see or post here")
                    loadFn.element.invoke(null)
                }
            }
        )
    }
}
