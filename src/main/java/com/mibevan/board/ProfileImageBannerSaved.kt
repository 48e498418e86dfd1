/*
 * Handles the PATCH that sets a board banner: on success it updates the matching local board,
 * busts the replaced image and runs done; otherwise it only toasts the error.
 */
package com.mibevan.board

import org.json.JSONObject

/** Board banner update callback: swaps the banner locally and drops the cached old image. */
class ProfileImageBannerSaved(
    private val activity: MainActivity,
    private val url: String,
    private val done: (() -> Unit)?,
    private val bid: String,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err == null) {
            activity.toast("Hub banner set")
            activity.boards.firstOrNull { it.id == bid }?.let {
                val oldUrl = it.bannerUrl
                activity.applyBoardBanner(it, url)
                // Busting only a non-blank old URL that differs from the new one keeps the image
                // just applied cached.
                if (oldUrl.isNotBlank() && oldUrl != url) Img.bust(oldUrl)
            }
            done?.invoke()
            return
        }
        activity.toast(err.message ?: "Couldn't set the banner")
    }
}
