/*
 * Finishes a direct-message send: an error shows a toast, and success clears the input and reloads
 * the thread.
 */
package com.mibevan.board

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DmSendCallback(private val activity: MainActivity, private val input: EditText, private val kind: String, private val id: String, private val renderedIds: Ref.ObjectRef<List<String>>, private val renderedPlaceholder: Ref.BooleanRef, private val messageBox: LinearLayout, private val ctx: MainActivity, private val scroll: ScrollView) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // The input is cleared only on success, so a failed message stays in the box. The Ref
        // holders are passed through unchanged, so the reload works on the same rendered-id and
        // placeholder state as the screen that built them.
        if (err != null) activity.toast(err.message ?: "Couldn't send") else { input.setText(""); dmThreadScreenLoad(kind, id, renderedIds, renderedPlaceholder, messageBox, ctx, scroll, activity) }
    }
}
