/*
 * Selects the messages tab on every call and holds no state beyond the activity.
 */
package com.mibevan.board

internal class OpenMessagesTabPaint(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab("messages") }
}
