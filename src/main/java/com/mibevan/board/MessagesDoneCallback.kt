/*
 * Forwards each call to the wrapped done callback and adds no behavior of its own.
 */
package com.mibevan.board

internal class MessagesDoneCallback(private val done: () -> Unit) : () -> Unit {
    override fun invoke() { done() }
}
