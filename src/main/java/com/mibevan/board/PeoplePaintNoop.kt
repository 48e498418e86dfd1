package com.mibevan.board

// Extracted lambda / object expression in peopleScreen.
object PeoplePaintNoop : () -> Unit {
    /**
     * Keeps paintRef callable; invoking it before reassignment does nothing.
     */
    override fun invoke() {
        /* no-op initial value of paintRef */
    }
}
