/*
 * Handles a reaction reply. An error shows a toast, with fixed text when it has no message.
 * Success runs whichever refresh callback refreshFn holds at that moment.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HeartReactionHandler(
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) {
            activity.toast(err.message ?: "Couldn't react")
        } else {
            refreshFn.element.invoke()
        }
    }
}
