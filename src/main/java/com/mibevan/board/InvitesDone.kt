/*
 * Wraps another no-argument action and simply runs it when invoked.
 */
package com.mibevan.board

internal class InvitesDone(private val done: () -> Unit) : () -> Unit {
    override fun invoke() { done() }
}
