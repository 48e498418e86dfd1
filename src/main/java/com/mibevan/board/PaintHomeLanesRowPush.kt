package com.mibevan.board

/** Pin rows in the lane push the pin detail screen. */
internal class PaintHomeLanesRowPush(
    private val activity: MainActivity,
    private val pin: Pin,
) : () -> Unit {
    override fun invoke() {
        // The lambda sent with the screen selects the Boards tab when push invokes it.
        activity.push(pinDetailScreen(activity, pin), { activity.selectTab("boards") })
    }
}
