package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

/** Renders the Plus box, marking it configured when the response says so. */
class PlusRender(
    private val activity: MainActivity,
    private val box: LinearLayout,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // A failed or empty response still renders, as not configured.
        val configured = res != null && res.b("configured")
        renderPlus(activity, box, configured)
    }
}
