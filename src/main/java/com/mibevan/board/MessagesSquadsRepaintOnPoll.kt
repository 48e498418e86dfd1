/*
 * Runs the same paintMessageSquads call as the open and pull variants. Because squadsSig is a Ref,
 * the poll path sees the signature left by any earlier repaint that shares it.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class MessagesSquadsRepaintOnPoll(private val activity: MainActivity, private val squadsSig: Ref.ObjectRef<String>, private val squadBox: LinearLayout, private val ctx: MainActivity) : () -> Unit {
    override fun invoke() {
        paintMessageSquads(activity, squadsSig, squadBox, ctx)
    }
}
