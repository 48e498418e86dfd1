/*
 * Handles the reply to a callout cancel. On error it toasts the exception message, or a fallback
 * if that is null, and stops. Otherwise it toasts success and runs the refresh.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailCancelCalloutResult(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't cancel"); return }
        // The refresh is read from its holder at call time, so the function run is whatever was
        // last stored there.
        activity.toast("Callout cancelled"); refreshFn.element()
    }
}
