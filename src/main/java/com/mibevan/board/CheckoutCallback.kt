package com.mibevan.board

import android.content.Intent
import android.net.Uri
import org.json.JSONObject

internal class CheckoutCallback(private val renderPlus: MainActivity) :
    (JSONObject?, ApiException?) -> Unit {
    override fun invoke(cres: JSONObject?, cerr: ApiException?) {
        // Success needs both no error and a body; a null body without error falls through to the
        // generic toast.
        if (cerr == null && cres != null) {
            val url = cres.sn("url")
            if (url != null) {
                // Starting the view intent can throw, for example when no app handles the URL; the
                // toast then names the site.
                try {
                    renderPlus.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    renderPlus.toast("Open app.example/plus to check out")
                }
            } else {
                renderPlus.toast("Checkout opened \u00b7 finish it in your browser")
            }
            return
        }
        // A 503 is read as payments not live yet.
        if (cerr != null && cerr.status == 503) renderPlus.toast("Payments aren't live yet \u00b7 checkout opens when they are.")
        else renderPlus.toast(cerr?.message ?: "Checkout didn't open")
    }
}
