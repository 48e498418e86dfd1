/*
 * Acts as the callback for a search request, receiving either a JSON response or an ApiException.
 * Each call clears the results list and rebuilds it. A failure shows one error line. Otherwise it
 * parses pins, users and public boards from the response, and matches the user's own hubs from
 * screenActivity.boards against the query locally. Non-empty groups are then added in a fixed
 * order: Hubs, People, Pins.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

/** Renders search results into [results]: hubs (own and public), people and pins,
 *  or an empty state when nothing matches and an error line when the search failed. */
internal class SearchResultsHandler(
    private val results: LinearLayout,
    private val activity: MainActivity,
    private val screenActivity: MainActivity,
    private val query: String,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // Clearing first makes each response replace the earlier output instead of stacking below
        // it.
        results.removeAllViews()
        // A null body counts as failure even when no exception is given.
        if (err != null || res == null) { results.addView(activity.txt("Search failed.", 12.5f, K.MUT, 400)); return }
        val pins = res.a("pins").objs().map { Pin(it) }
        val users = res.a("users").objs().map { User(it) }
        // Public hubs the user already has are listed among their own hubs instead
        val pubBoards = res.a("boards").objs().filter { bj -> screenActivity.boards.none { it.id == bj.s("id") } }
        // Own hubs are matched by a case-insensitive substring of the name, so the query "art"
        // matches a hub named "Smart Kids".
        val privBoards = screenActivity.boards.filter { it.name.contains(query, ignoreCase = true) }
        // The empty state appears only when all four lists are empty.
        if (pins.isEmpty() && users.isEmpty() && privBoards.isEmpty() && pubBoards.isEmpty()) {
            results.addView(activity.emptyStateKind("search", "No results.", "Nothing matches \"$query\" in your hubs, public hubs, or people yet.")); return
        }
        if (privBoards.isNotEmpty() || pubBoards.isNotEmpty()) {
            results.addView(activity.sectionTitle("Hubs").also { it.layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = activity.dp(7f) } })
            privBoards.forEach { results.addView(screenActivity.boardRow(it)) }
            // The two lambdas send opening and joining back to screenActivity.
            pubBoards.forEach { bj -> results.addView(screenActivity.publicHubRow(bj, false, { screenActivity.actOpenPublicHub(it) }, { screenActivity.actJoinPublicHub(it) })) }
        }
        if (users.isNotEmpty()) {
            // The top margin is applied even when no Hubs section came before it.
            results.addView(activity.sectionTitle("People").also { it.layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = activity.dp(12f); bottomMargin = activity.dp(7f) } })
            users.forEach { u ->
                results.addView(activity.row().apply {
                    background = activity.machineCard(raised = true)
                    setPadding(activity.dp(11f), activity.dp(9f), activity.dp(11f), activity.dp(9f))
                    layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = activity.dp(7f) }
                    addView(activity.avatar(u, 34f))
                    addView(activity.col().apply { addView(activity.txt(u.displayName, 13.5f, K.INK, 700)); addView(activity.txt("@" + u.username, 11.5f, K.MUT, 400)); layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = activity.dp(9f) } })
                    // Tapping the row passes the user's id to actOpenUser.
                    isClickable = true; setOnClickListener { screenActivity.actOpenUser(u.id) }
                })
            }
        }
        if (pins.isNotEmpty()) {
            results.addView(activity.sectionTitle("Pins").also { it.layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = activity.dp(12f); bottomMargin = activity.dp(7f) } })
            // Each pin card gets its own 10dp bottom gap.
            pins.forEach { p -> results.addView(screenActivity.pinCard(p).also { it.layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = activity.dp(10f) } }) }
        }
    }
}
