/*
 * Handles the checkout reply: on success it opens the returned address in a viewer app, and
 * otherwise it shows a toast chosen by the error.
 */
package com.mibevan.board

import android.content.Intent
import android.net.Uri
import org.json.JSONObject

internal class CheckoutCallback(private val activity: MainActivity) :
    (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // Success needs both no error and a body; a null body with no error falls through to the
        // generic toast below.
        if (err == null && res != null) {
            val url = res.sn("url")
            if (url != null) {
                // If starting the view intent throws, a toast gives the address instead.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    activity.toast("Open app.example/plus to check out")
                }
            } else {
                activity.toast("Checkout opened \u00b7 finish it in your browser")
            }
            return
        }
        if (err != null && err.status == 503) activity.toast("Payments aren't live yet \u00b7 checkout opens when they are.")
        else activity.toast(err?.message ?: "Checkout didn't open")
    }
}
