/*
 * Menu action for one member: stores that member in the shared handTo holder and shows their name
 * in handTxt, so picking again overwrites the earlier choice.
 */
package com.mibevan.board

import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class LeaveHandToSelect(private val handTo: Ref.ObjectRef<JSONObject>, private val member: JSONObject, private val handTxt: TextView, private val name: String) : () -> Unit {
    override fun invoke() {
                                    handTo.element = member
                                    handTxt.text = "Hand it to: $name"
                                }
}
