/*
 * Zero-argument action that defers to actPullIn with the stored squad.
 */
package com.mibevan.board

/** Pulls [squad] in. */
class ProfilePullIn(
    private val activity: MainActivity,
    private val squad: Squad,
) : () -> Unit {
    override fun invoke() = actPullIn(activity, squad)
}
