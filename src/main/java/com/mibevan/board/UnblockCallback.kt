package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class UnblockCallback(
    private val safetyScreen: MainActivity,
    private val blockBox: LinearLayout,
    private val ctx: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    /**
     * Success refetches the block list instead of editing it locally; failure only toasts.
     */
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            safetyScreen.toast(e.message ?: "Couldn't unblock")
            return
        }
        safetyScreen.toast("Unblocked")
        safetyScreenLoadBlocks(blockBox, ctx, safetyScreen)
    }
}
