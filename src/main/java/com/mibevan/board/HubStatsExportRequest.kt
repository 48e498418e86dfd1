/*
 * Requests the board's member export text and hands it to HubStatsExportResult to show.
 */
package com.mibevan.board

// Used by hubStatsScreen.
class HubStatsExportRequest(private val activity: MainActivity, private val b: Board, private val ctx: MainActivity) : () -> Unit {
    override fun invoke() {
        fetchText(activity, "/boards/${b.id}/members/export", HubStatsExportResult(activity, ctx, b))
    }
}
