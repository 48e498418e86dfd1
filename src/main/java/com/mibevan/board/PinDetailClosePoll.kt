/*
 * Posts an empty JSON body to this pin's close-poll path. The pin id is read from its holder when
 * this is invoked, and PinDetailClosePollResult handles the reply.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailClosePoll(
    private val pin: Ref.ObjectRef<Pin>,
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        Api.request("POST", "/pins/" + pin.element.id + "/close-poll", JSONObject(),
            PinDetailClosePollResult(activity, refreshFn))
    }
}
