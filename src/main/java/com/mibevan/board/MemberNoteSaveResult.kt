/*
 * Handles the reply to a note save: it closes the sheet, toasts the result and calls onDone only
 * on success.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Used by memberNoteSheet.
class MemberNoteSaveResult(private val dismissRef: Ref.ObjectRef<(() -> Unit)?>, private val activity: MainActivity, private val onDone: () -> Unit) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        // The sheet closes first on both outcomes, and a null dismiss handle is skipped.
        dismissRef.element?.invoke()
        if (e != null) activity.toast(e.message ?: "Couldn't save")
        else { activity.toast("Note saved"); onDone() }
    }
}
