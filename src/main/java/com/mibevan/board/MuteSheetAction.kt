/*
 * Shows a sheet of mute durations for a member and sends the chosen mute to the board's members
 * endpoint.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MuteSheetAction(
    private val activity: MainActivity,
    private val user: User,
    private val board: Board,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>
) : () -> Unit {
    override fun invoke() {
        // Each choice toasts on success and re-runs the shared loader with no completion callback;
        // on failure it shows the error message, or "No" if there is none.
        activity.menuSheet(
            "Mute ${user.displayName} for",
            listOf<Pair<String, () -> Unit>>(
                "An hour" to muteOneHour(board, user, activity, loadFn),
                "A day" to {
                    // Asks for a one-day mute, given as 24 * 60 = 1440 minutes.
                    Api.request(
                        "PATCH",
                        "/boards/${board.id}/members",
                        JSONObject()
                            .put("user_id", user.id)
                            .put("action", "mute")
                            .put("duration_minutes", 24 * 60),
                        { r: JSONObject?, e: ApiException? ->
                            if (e != null) activity.toast(e.message ?: "No")
                            else {
                                activity.toast("Muted in this hub"); loadFn.element.invoke(null)
                            }
                        }
                    )
                },
                "Until lifted" to {
                    // Sends the mute action with no duration_minutes field, unlike the one-day
                    // choice.
                    Api.request(
                        "PATCH",
                        "/boards/${board.id}/members",
                        JSONObject().put("user_id", user.id).put("action", "mute"),
                        { r: JSONObject?, e: ApiException? ->
                            if (e != null) activity.toast(e.message ?: "No")
                            else {
                                activity.toast("Muted in this hub"); loadFn.element.invoke(null)
                            }
                        }
                    )
                }
            )
        )
    }
}
