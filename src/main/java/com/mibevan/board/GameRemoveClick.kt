package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Holds values captured when the listener was built; each click passes them, with the view, to
 * removeGame.
 */
internal class GameRemoveClick(private val items: MutableList<String>, private val key: String, private val container: LinearLayout, private val activity: MainActivity, private val input: EditText, private val label: TextView, private val selected: Set<String>, private val ref: Ref.ObjectRef<String>) : View.OnClickListener {
    override fun onClick(view: View) { removeGame(items, key, container, activity, input, label, selected, ref, view) }
}
