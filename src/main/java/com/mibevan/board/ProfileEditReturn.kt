package com.mibevan.board

/** Runs the activity's pending profile-edit return callback, if any. */
class ProfileEditReturn(private val activity: MainActivity) : () -> Unit {
    /**
     * The callback is read at invoke time; null means nothing happens.
     */
    override fun invoke() = activity.profileEditReturn?.invoke() ?: Unit
}
