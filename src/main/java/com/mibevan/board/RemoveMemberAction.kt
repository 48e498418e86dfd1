/*
 * Removes a member from a board after the user confirms, then re-runs the shared loader.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class RemoveMemberAction(
    private val activity: MainActivity,
    private val user: User,
    private val board: Board,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>
) : () -> Unit {
    override fun invoke() {
        // No request is sent unless the confirm sheet's action runs.
        confirmSheet(
            activity, "Remove ${user.displayName}?",
            "They leave the hub and lose access to its pins. They can rejoin with a fresh invite."
        ) {
            Api.request(
                "PATCH",
                "/boards/${board.id}/members",
                JSONObject().put("user_id", user.id).put("kick", true),
                { r: JSONObject?, e: ApiException? ->
                    if (e != null) activity.toast(e.message ?: "No")
                    else {
                        // Passing null re-runs the loader with no completion callback.
                        activity.toast("Removed"); loadFn.element.invoke(null)
                    }
                }
            )
        }
    }
}
