package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * sigRef is a shared mutable box, so a value sendNewMessage writes through it is seen by every
 * holder.
 */
class NewMessageSendClick(private val input: EditText, private val activity: MainActivity, private val items: List<Any?>, private val sigRef: Ref.ObjectRef<Any?>, private val reply: EditText, private val container: LinearLayout, private val ctx: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        sendNewMessage(input, activity, items, sigRef, reply, container, ctx, v)
    }
}
