/*
 * Wraps a no-argument callback; invoking this object just runs it.
 */
package com.mibevan.board

internal class DoneRelay(private val done: () -> Unit) : () -> Unit {
    override fun invoke() = done()
}
