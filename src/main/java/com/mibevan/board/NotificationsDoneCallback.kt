/*
 * Forwards each call straight to the wrapped done callback, with no added behavior.
 */
package com.mibevan.board

internal class NotificationsDoneCallback(private val done: () -> Unit) : () -> Unit {
    override fun invoke() { done() }
}
