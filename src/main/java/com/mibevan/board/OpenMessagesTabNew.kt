/*
 * Switches to the messages tab each time it is invoked, and does nothing else.
 */
package com.mibevan.board

internal class OpenMessagesTabNew(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab("messages") }
}
