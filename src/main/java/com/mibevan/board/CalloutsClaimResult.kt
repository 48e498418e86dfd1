package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Used by openCalloutsScreen's claimFlow.
class CalloutsClaimResult(private val activity: MainActivity, private val pin: Pin, private val loadOpenRef: Ref.ObjectRef<() -> Unit>) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        // The response body is ignored; on error nothing reloads and no claim is attempted.
        if (e != null) { activity.toast(e.message ?: "Couldn't join"); return }
        // Reload boards first; the claim completes in the callback.
        activity.loadBoards(CalloutsClaimDone(activity, pin, loadOpenRef))
    }
}
