package com.mibevan.board

// Used by peopleScreen.
object PeopleLoadAllNoop : () -> Unit {
    /**
     * Keeps loadAllRef callable; invoking it before reassignment does nothing.
     */
    override fun invoke() {
        /* no-op initial value of loadAllRef */
    }
}
