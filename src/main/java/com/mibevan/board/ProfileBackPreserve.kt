package com.mibevan.board

/** Calls the activity's preserved back navigation. */
class ProfileBackPreserve(private val activity: MainActivity) : () -> Unit {
    /**
     * The block body discards any value preservedBack returns, keeping invoke Unit.
     */
    override fun invoke() { activity.preservedBack() }
}
