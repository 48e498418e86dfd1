/*
 * Shows the unmute error message, or "No" when it has none. On success it toasts "Unmuted" and
 * invokes loadFn's function with null.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class UnmuteResultCallback(
    private val activity: MainActivity,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) activity.toast(e.message ?: "No") else { activity.toast("Unmuted"); loadFn.element.invoke(null) }
    }
}
