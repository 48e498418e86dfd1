package com.mibevan.board

// Used by peopleScreen.
class PeopleDone(private val done: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Forwards to the wrapped callback and does nothing else.
        done()
    }
}
