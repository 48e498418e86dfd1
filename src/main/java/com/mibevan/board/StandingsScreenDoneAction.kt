package com.mibevan.board

// standingsScreen action that invokes the caller's done callback.
class StandingsScreenDoneAction(private val done: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Forwards to the caller's callback with no arguments or checks.
        done()
    }
}
