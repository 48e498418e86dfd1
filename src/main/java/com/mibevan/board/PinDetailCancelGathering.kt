/*
 * Cancels through the gathering close path rather than the pin cancel path. It sends a body with
 * "cancel" set to true, and the reply goes to PinDetailCancelGatheringResult.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailCancelGathering(
    private val pin: Ref.ObjectRef<Pin>,
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        Api.request("POST", "/gatherings/" + pin.element.id + "/close",
            JSONObject().put("cancel", true),
            PinDetailCancelGatheringResult(activity, refreshFn))
    }
}
