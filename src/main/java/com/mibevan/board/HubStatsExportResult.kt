/*
 * Shows the exported member list in a sheet with Copy and Share buttons, or toasts when the export
 * fails.
 */
package com.mibevan.board

import android.widget.LinearLayout

// Used by hubStatsScreen.
class HubStatsExportResult(private val activity: MainActivity, private val ctx: MainActivity, private val b: Board) : (String?, ApiException?) -> Unit {
    override fun invoke(text: String?, e: ApiException?) {
        // An error or a null body stops here; the error's message is shown when it has one,
        // otherwise a fixed text.
        if (e != null || text == null) { activity.toast(e?.message ?: "Export failed"); return }
        val sc = col(ctx)
        sc.addView(ctx.txt("Member list", 17f, K.INK, 800))
        sc.addView(ctx.txt("One line per member: name, role, when they joined, last seen.", 12.5f, K.MUT, 400).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(ctx, 6f) }
        })
        val rowB = row(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(ctx, 14f) }
        }
        // Both buttons use zero width with weight 1 so they split the row evenly, and the Share
        // button's start margin makes the gap between them.
        rowB.addView(ctx.ctaBtn("Copy", "white") {
            copyMembers(activity, b, text)
        }.apply { layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f) })
        rowB.addView(ctx.ctaBtn("Share", "red") {
            shareMembers(activity, text)
        }.apply { layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = dp(ctx, 10f) } })
        sc.addView(rowB)
        activity.sheet(sc)
    }
}
