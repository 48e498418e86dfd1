/*
 * Handles the reply to declining a request: it toasts on error and otherwise reloads through
 * loadAllRef without any confirmation.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Used by peopleScreen's paint.
class PeoplePaintDeclineResult(private val activity: MainActivity, private val loadAllRef: Ref.ObjectRef<() -> Unit>) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        // The reply body is ignored, and only the error decides which path runs.
        if (e != null) activity.toast(e.message ?: "Couldn't decline") else loadAllRef.element()
    }
}
