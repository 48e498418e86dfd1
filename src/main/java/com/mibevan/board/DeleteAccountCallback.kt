/*
 * Reacts to an account deletion reply: an error only shows a toast, while success clears the
 * signed-in state and shows the auth screen.
 */
package com.mibevan.board

import org.json.JSONObject

internal class DeleteAccountCallback(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) {
            activity.toast(err.message ?: "Couldn't delete")
        } else {
            // The socket is disconnected before ws is nulled so the old connection is stopped,
            // then booth, user and stored session are reset.
            activity.ws?.disconnect(); activity.ws = null
            activity.boothPin = null
            activity.me = null
            Session.clear()
            activity.chromeHide(); activity.toast("Account deleted."); showAuth(activity, null)
        }
    }
}
