package com.mibevan.board

/** People tile → jump to the Boards tab. */
internal class PeopleTileBoardsTab(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Same "boards" key as the other shortcuts; keep them in step.
        activity.selectTab("boards")
    }
}
