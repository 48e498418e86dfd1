package com.mibevan.board

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards each click, with the tapped view and the captured row state, to toggleSyncItem.
 */
class SyncItemClickListener(
    private val pinId: String,
    private val activity: MainActivity,
    private val items: List<JSONObject>,
    private val mySync: JSONArray,
    private val index: Int,
    private val wasDone: Boolean,
    private val nameRef: Ref.ObjectRef<TextView?>,
    private val urlRef: Ref.ObjectRef<TextView?>
) : View.OnClickListener {
    override fun onClick(view: View) {
        toggleSyncItem(pinId, activity, items, mySync, index, wasDone, nameRef, urlRef, view)
    }
}
