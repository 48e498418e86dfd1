package com.mibevan.board

import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

// A queue row's click; forwards the row's item, board and container to the handler.
class SafetyQueueItemClickListener(
    val item: JSONObject,
    val activity: MainActivity,
    val board: Board,
    val qBox: LinearLayout,
    val ctx: MainActivity
) : View.OnClickListener {
    /**
     * The clicked view is passed on along with the row's captured item, board and container.
     */
    override fun onClick(view: View) {
        SafetyQueueClicks.queueItemClicked(item, activity, board, qBox, ctx, view)
    }
}
