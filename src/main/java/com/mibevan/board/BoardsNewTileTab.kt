package com.mibevan.board

/** New board tile → jump to the Boards tab. */
internal class BoardsNewTileTab(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Uses the literal key "boards" shared by the other Boards shortcuts.
        activity.selectTab("boards")
    }
}
