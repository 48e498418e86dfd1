/*
 * Posts an empty JSON body to this pin's cancel path and passes the reply to
 * PinDetailCancelCalloutResult, with the same activity and refresh holder.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailCancelCallout(
    private val pin: Ref.ObjectRef<Pin>,
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        // The pin is read from its holder only when this runs, so the id is taken from whichever
        // pin the holder holds at that moment.
        Api.request("POST", "/pins/" + pin.element.id + "/cancel", JSONObject(),
            PinDetailCancelCalloutResult(activity, refreshFn))
    }
}
