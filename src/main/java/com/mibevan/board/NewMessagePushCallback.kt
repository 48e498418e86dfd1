/*
 * Pushes the new-message screen with OpenMessagesTabFromNew as its return action, which lands on
 * messages.
 */
package com.mibevan.board

internal class NewMessagePushCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.push(activity.newMessageScreen(), OpenMessagesTabFromNew(activity)) }
}
