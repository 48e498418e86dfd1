package com.mibevan.board

/** Pushes my own profile screen. */
class ProfileOpenSelf(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // me is read when invoked; a null me still pushes a profile screen.
        activity.push(profileScreen(activity, activity.me?.id ?: ""), ProfileOpenSelfBack(activity))
    }
}
