package com.mibevan.board

// Used by modLogScreen.
class ModLogDone(private val done: () -> Unit) : () -> Unit {
    /**
     * Forwards to the wrapped callback and does nothing else.
     */
    override fun invoke() { done() }
}
