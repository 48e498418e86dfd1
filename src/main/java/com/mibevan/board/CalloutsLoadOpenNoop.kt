package com.mibevan.board

// Used by openCalloutsScreen.
object CalloutsLoadOpenNoop : () -> Unit {
    /**
     * Keeps loadOpenRef non-null; calling it before reassignment does nothing.
     */
    override fun invoke() { /* no-op initial value of loadOpenRef */ }
}
