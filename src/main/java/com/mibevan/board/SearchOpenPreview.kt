package com.mibevan.board

import org.json.JSONObject

// Opens the hub preview for a search result; going back reselects the current tab
internal class SearchOpenPreview(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        activity.push(activity.hubPreviewScreen(j), SearchPreviewBack(activity))
    }
}
