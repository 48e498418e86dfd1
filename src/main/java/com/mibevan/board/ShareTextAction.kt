/*
 * Hands the stored text to the activity's share action when invoked.
 */
package com.mibevan.board

internal class ShareTextAction(
    private val activity: MainActivity,
    private val text: String
) : () -> Unit {
    override fun invoke() { activity.shareText(text) }
}
