package com.mibevan.board

// Extracted lambda / object expression in modLogScreen.
class ModLogDone(private val done: () -> Unit) : () -> Unit {
    /**
     * Forwards to the wrapped callback and does nothing else.
     */
    override fun invoke() { done() }
}
