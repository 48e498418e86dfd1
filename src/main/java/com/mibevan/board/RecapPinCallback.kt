/*
 * Reports the result of pinning a recap and, on success, switches to the board tab.
 */
package com.mibevan.board

import org.json.JSONObject

class RecapPinCallback(
    private val activity: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // On failure the user stays on the current tab.
        if (err != null) activity.toast(err.message ?: "Couldn't pin the recap")
        else {
            activity.toast("Recap pinned to the hub"); activity.selectTab("board")
        }
    }
}
