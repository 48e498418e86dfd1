/*
 * Handles the reply to a day-long mute. An error toasts its message, or "No" if it has none.
 * Success toasts and then runs loadFn's function with no done callback.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class MuteDayResultCallback(
    private val activity: MainActivity,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            activity.toast(e.message ?: "No")
        } else {
            // loadFn is read at call time, so this runs whatever function the ref holds at that
            // moment.
            activity.toast("Muted for a day"); loadFn.element.invoke(null)
        }
    }
}
