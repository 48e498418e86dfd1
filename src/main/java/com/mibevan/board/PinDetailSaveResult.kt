/*
 * Handles the reply to a save. An error toasts its message or a fallback and skips the refresh.
 * Success is silent and only refreshes.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailSaveResult(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't save"); return }
        refreshFn.element()
    }
}
