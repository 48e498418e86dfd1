/*
 * Handles the reply to a reaction. An error toasts its message or a fallback. Success shows no
 * toast and only runs the current refresh function.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailReactResult(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't react"); return }
        refreshFn.element()
    }
}
