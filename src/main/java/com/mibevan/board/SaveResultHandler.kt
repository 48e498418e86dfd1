/*
 * Handles a save reply. Errors show a toast. Success dismisses through dismissRef if one is set,
 * confirms with a toast, then runs after.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SaveResultHandler(
    private val activity: MainActivity,
    private val dismissRef: Ref.ObjectRef<(() -> Unit)?>,
    private val after: () -> Unit
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) {
            activity.toast(err.message ?: "Couldn't save")
        } else {
            dismissRef.element?.invoke()
            activity.toast("Saved")
            after.invoke()
        }
    }
}
