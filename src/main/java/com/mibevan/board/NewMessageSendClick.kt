package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * sigRef is a shared mutable box, so a value sendNewMessage writes through it is seen by every
 * holder.
 */
class NewMessageSendClick(private val input: EditText, private val activity: MainActivity, private val users: List<User>, private val sigRef: Ref.ObjectRef<String?>, private val reply: EditText, private val container: LinearLayout, private val ctx: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        sendNewMessage(input, activity, users, sigRef, reply, container, ctx, v)
    }
}
