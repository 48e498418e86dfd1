/*
 * Selects the messages tab whenever it is invoked, and takes no arguments.
 */
package com.mibevan.board

internal class OpenMessagesTabFromNew(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.selectTab("messages") }
}
