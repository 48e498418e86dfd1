package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class DismissCallback(
    private val safetyScreen: MainActivity,
    private val cur: Board,
    private val qBox: LinearLayout,
    private val ctx: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    /**
     * Success reloads the whole queue for cur; errors just toast and keep the list as is.
     */
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            safetyScreen.toast(e.message ?: "Couldn't dismiss")
            return
        }
        safetyScreen.toast("Dismissed")
        safetyScreenLoadQueue(cur, qBox, ctx, safetyScreen)
    }
}
