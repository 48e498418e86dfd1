/*
 * Handles an image upload response: avatar and banner uploads update the signed-in user right
 * away, while board uploads chain a PATCH whose callback finishes the work.
 */
package com.mibevan.board

import org.json.JSONObject

/**
 * Upload callback for a picked image. [mode] is `avatar`, `banner` or `board:<bid>`;
 * [done] runs after a successful save.
 */
class ProfileImagePicked(
    private val activity: MainActivity,
    private val mode: String,
    private val done: (() -> Unit)?,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // A null response without an error also counts as failure and gets the generic message.
        if (err != null || res == null) {
            activity.toast(err?.message ?: "Upload failed")
            return
        }
        when {
            mode == "avatar" || mode == "banner" -> {
                // oldUrl is read before me is replaced, so the previous image can still be busted.
                val oldUrl: String? = if (mode == "avatar") activity.me?.avatarUrl else activity.me?.bannerUrl
                activity.toast("Saved · that's your new ${if (mode == "avatar") "photo" else "banner"}")
                res.optJSONObject("user")?.let { u -> activity.me = User(u) }
                oldUrl?.let { Img.bust(it) }
                activity.refreshTopAvatar()
                done?.invoke()
            }
            mode.startsWith("board:") -> {
                val url = res.sn("url") ?: ""
                // For board:abc the bid is abc; done is handed on and runs only after the PATCH
                // succeeds.
                val bid = mode.removePrefix("board:")
                Api.request("PATCH", "/boards/$bid", JSONObject().put("banner_url", url),
                    ProfileImageBannerSaved(activity, url, done, bid))
            }
        }
    }
}
