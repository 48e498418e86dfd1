/*
 * Posts an empty JSON body to this pin's cancel path and passes the reply to
 * PinDetailCancelChallengeResult, with the same activity and refresh holder.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PinDetailCancelChallenge(
    private val pin: Ref.ObjectRef<Pin>,
    private val activity: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        Api.request("POST", "/pins/" + pin.element.id + "/cancel", JSONObject(),
            PinDetailCancelChallengeResult(activity, refreshFn))
    }
}
