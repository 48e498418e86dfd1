package com.mibevan.board

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards each click, with the tapped view and the captured row state, to onPinClick.
 */
class PinClickListener(
    private val text: String,
    private val activity: MainActivity,
    private val items: List<JSONObject>,
    private val array: JSONArray,
    private val index: Int,
    private val flag: Boolean,
    private val nameRef: Ref.ObjectRef<TextView?>,
    private val urlRef: Ref.ObjectRef<TextView?>
) : View.OnClickListener {
    override fun onClick(view: View) {
        onPinClick(text, activity, items, array, index, flag, nameRef, urlRef, view)
    }
}
