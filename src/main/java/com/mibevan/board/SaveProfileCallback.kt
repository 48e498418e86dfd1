/*
 * After a successful save, starts a GET of /me with SaveRefreshMeCallback, then toasts and goes
 * back without waiting for that reply. A save error only shows a toast.
 */
package com.mibevan.board

import org.json.JSONObject

internal class SaveProfileCallback(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) { activity.toast(err.message ?: "Couldn't save") } else {
            Api.request("GET", "/me", null, SaveRefreshMeCallback(activity))
            activity.toast("Profile saved"); activity.goBack()
        }
    }
}
