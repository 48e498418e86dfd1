/*
 * Handles the reply to a decline. An error toasts its message, or a fallback if that is null, and
 * returns without a refresh. Success toasts "Declined" and then runs the current refresh.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailDeclineResult(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't decline that"); return }
        activity.toast("Declined"); refreshFn.element()
    }
}
