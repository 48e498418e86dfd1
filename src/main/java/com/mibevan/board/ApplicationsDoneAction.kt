/*
 * Wraps a no-argument callback as a function object that just forwards to it.
 */
package com.mibevan.board

internal class ApplicationsDoneAction(
    private val done: () -> Unit
) : () -> Unit {
    override fun invoke() { done() }
}
