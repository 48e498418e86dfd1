/*
 * Handles the reply to a poll close. An error shows its message, or "Couldn't close" if there is
 * none, and leaves the screen as it is. Success toasts and then refreshes.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailClosePollResult(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't close"); return }
        activity.toast("Poll closed"); refreshFn.element()
    }
}
