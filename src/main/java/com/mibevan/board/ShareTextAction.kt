package com.mibevan.board

private class ShareTextAction(
    private val activity: MainActivity,
    private val text: String
) : () -> Unit {
    /**
     * Passes the text unchanged to the activity's share action.
     */
    override fun invoke() { activity.shareText(text) }
}
