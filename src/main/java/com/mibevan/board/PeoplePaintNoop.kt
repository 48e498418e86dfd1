package com.mibevan.board

// Used by peopleScreen.
object PeoplePaintNoop : () -> Unit {
    /**
     * Keeps paintRef callable; invoking it before reassignment does nothing.
     */
    override fun invoke() {
        /* no-op initial value of paintRef */
    }
}
