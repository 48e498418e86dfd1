package com.mibevan.board

// Pushes the people screen; the current tab is reselected on return.
internal class OpenPeopleAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Each call builds a fresh people screen instead of reusing one.
     */
    override fun invoke() {
        activity.push(peopleScreen(activity), ReselectTabOnBack(activity))
    }
}
