/*
 * Repaints the squad box with paintMessageSquads, like the open and poll variants. The shared
 * squadsSig Ref carries the last signature between whichever triggers were given it.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class MessagesSquadsRepaintOnPull(private val activity: MainActivity, private val squadsSig: Ref.ObjectRef<String>, private val squadBox: LinearLayout, private val ctx: MainActivity) : () -> Unit {
    override fun invoke() {
        paintMessageSquads(activity, squadsSig, squadBox, ctx)
    }
}
