/*
 * Handles the reply to a challenge cancel. On error it toasts the exception message, or a fallback
 * if that is null, and skips the refresh. Otherwise it confirms and refreshes.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailCancelChallengeResult(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't cancel"); return }
        activity.toast("Challenge cancelled"); refreshFn.element()
    }
}
