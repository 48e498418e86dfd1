/*
 * Finishes a password change: an error goes into the form's error text and stops there, while
 * success toasts, clears both password fields and reloads the sessions.
 */
package com.mibevan.board

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class AccountPasswordChangedCallback(
    private val pwErr: TextView,
    private val activity: MainActivity,
    private val curF: EditText,
    private val newF: EditText,
    private val loadSessionsRef: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) { pwErr.text = err.message ?: "Couldn't change it"; return }
        activity.toast("Password changed. Other sessions are signed out.")
        curF.setText(""); newF.setText("")
        // The loader is read from the shared reference when this runs, so the one stored there
        // last is called.
        loadSessionsRef.element()
    }
}
