package com.mibevan.board

/** Home lanes → switches to the Boards tab. */
internal class PaintHomeLanesBoardsTab(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Uses the same "boards" key as the other tab shortcuts.
        activity.selectTab("boards")
    }
}
