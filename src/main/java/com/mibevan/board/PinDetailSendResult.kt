/*
 * Handles the reply to a post. An error toasts its message or a fallback, and the typed text stays
 * in the input. Success clears the field and then refreshes.
 */
package com.mibevan.board

import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailSendResult(
    private val activity: MainActivity,
    private val input: Ref.ObjectRef<EditText>,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't post"); return }
        input.element.setText(""); refreshFn.element()
    }
}
