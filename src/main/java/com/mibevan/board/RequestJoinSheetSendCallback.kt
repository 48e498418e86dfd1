package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// requestJoinSheet's send callback. Closes the sheet and toasts either
// "Request sent" or the error message.
class RequestJoinSheetSendCallback(
    private val dismissRef: Ref.ObjectRef<(() -> Unit)?>,
    private val activity: MainActivity,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        // The sheet is closed before the toast on success and failure alike; a null ref is
        // skipped.
        dismissRef.element?.invoke()
        activity.toast(if (e != null) e.message ?: "Couldn't send that" else "Request sent")
    }
}
