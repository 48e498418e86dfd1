/*
 * Selects the messages tab on each call; it carries only the activity reference.
 */
package com.mibevan.board

internal class OpenMessagesTabLoad(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab("messages") }
}
