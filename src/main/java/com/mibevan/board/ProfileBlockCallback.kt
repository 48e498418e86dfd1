/*
 * Handles the block response by toasting either the error or a success message, then leaving the
 * profile.
 */
package com.mibevan.board

import org.json.JSONObject

/** Block request callback. */
class ProfileBlockCallback(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) {
            activity.toast(err.message ?: "Couldn't block")
            // Returning here keeps a failed block on the current screen.
            return
        }
        activity.toast("Blocked.")
        activity.goBack()
    }
}
