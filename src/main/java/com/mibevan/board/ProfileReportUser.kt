package com.mibevan.board

/** Opens the report sheet for [user]. */
class ProfileReportUser(
    private val activity: MainActivity,
    private val user: User,
) : () -> Unit {
    /**
     * The report kind is "user" and only the user's id is passed.
     */
    override fun invoke() = reportSheet(activity, "user", user.id)
}
