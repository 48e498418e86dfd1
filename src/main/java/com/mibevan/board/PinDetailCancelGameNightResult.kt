/*
 * Handles the reply to a game night cancel. On error it toasts the exception message, or a
 * fallback if that is null, and returns early. Otherwise it confirms and refreshes.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailCancelGameNightResult(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't cancel"); return }
        activity.toast("Game night cancelled"); refreshFn.element()
    }
}
