package com.mibevan.board

// Extracted lambda / object expression in peopleScreen.
class PeopleDone(private val done: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Forwards to the wrapped callback and does nothing else.
        done()
    }
}
