/*
 * Repaints the messages screen's squad box through paintMessageSquads. squadsSig is a Ref, so a
 * signature stored by one repaint is visible to every callable holding the same Ref.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class MessagesSquadsRepaintOnOpen(private val activity: MainActivity, private val squadsSig: Ref.ObjectRef<String>, private val squadBox: LinearLayout, private val ctx: MainActivity) : () -> Unit {
    override fun invoke() {
        paintMessageSquads(activity, squadsSig, squadBox, ctx)
    }
}
