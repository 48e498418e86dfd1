/*
 * Handles the reply to a gathering cancel. On error it toasts the exception message, or a fallback
 * if that is null, and stops. On success it toasts "Gathering cancelled" and then refreshes.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailCancelGatheringResult(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't cancel"); return }
        activity.toast("Gathering cancelled"); refreshFn.element()
    }
}
