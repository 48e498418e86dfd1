/*
 * Handles the reply to a pin toggle. An error toasts its message or a fallback and stops. Success
 * toasts the new state, runs afterChange, then the activity's poll hook.
 */
package com.mibevan.board

import org.json.JSONObject

internal class PinMenuToggleResult(
    private val activity: MainActivity,
    private val pin: Pin,
    private val afterChange: () -> Unit
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(json: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't do that"); return }
        // The text comes from the pin's flag as it stood when this was built. For example,
        // ownerPinned true gives "Unpinned" and false gives "Pinned to the top".
        activity.toast(if (pin.ownerPinned) "Unpinned" else "Pinned to the top")
        afterChange()
        // The safe call skips this step when screenPollHook is null.
        activity.screenPollHook?.invoke()
    }
}
