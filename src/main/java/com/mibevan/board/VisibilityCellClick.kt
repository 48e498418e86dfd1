package com.mibevan.board

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards its captured values and the clicked view to pickVisibility.
 */
internal class VisibilityCellClick(private val ref: Ref.ObjectRef<String>, private val index: Int, private val container: LinearLayout, private val activity: MainActivity, private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) { pickVisibility(ref, index, container, activity, position, view) }
}
