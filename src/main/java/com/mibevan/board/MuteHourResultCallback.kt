/*
 * Handles the reply to an hour-long mute. Errors show their message, or "No" if it has none.
 * Success toasts and then re-runs the load function held in loadFn.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class MuteHourResultCallback(
    private val activity: MainActivity,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            activity.toast(e.message ?: "No")
        } else {
            activity.toast("Muted for an hour"); loadFn.element.invoke(null)
        }
    }
}
