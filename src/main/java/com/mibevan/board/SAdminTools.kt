/*
 * Builds the hub tools for invites, join requests, reports and blocks, the mod log, standings and
 * hub stats. Each loader sends a GET through Api.request, clears its container inside the callback
 * and rebuilds it, so calling it again refreshes in place. Most loaders ignore the error and treat
 * a missing response as an empty list. Action buttons send a POST or DELETE with a callback object
 * that is given the same container and context so it can reload. Pull-to-refresh screens pass a
 * done function that runs when the answer arrives, and fetchText does its request on ioPool and
 * answers on mainHandler.
 */
package com.mibevan.board

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.mibevan.board.K.FAINT
import com.mibevan.board.K.INK
import com.mibevan.board.K.MUT
import com.mibevan.board.K.RED
import org.json.JSONObject

// Hub administration tools beside SAdmin.kt: invites list, join requests, safety, mod log,
// standings, hub stats.

// --- Invites ---

internal fun invitesLoadList(board: Board, listBox: LinearLayout, ctx: MainActivity, activity: MainActivity, done: (() -> Unit)? = null) {
    with(ctx) {
        // The error is ignored; a failed load shows the same "No invites yet" line as an empty
        // one.
        Api.request("GET", "/boards/${board.id}/invites", null) { res, _ ->
            listBox.removeAllViews(); done?.invoke()
            val invites = res?.a("invites")?.objs() ?: emptyList()
            if (invites.isEmpty()) listBox.addView(txt("No invites yet. Make the first one below.", 12.5f, MUT, 400))
            invites.forEach { inv ->
                val revoked = inv.i("revoked") == 1
                val aRow = row().apply { background = pressCard(); setPadding(dp(13f), dp(12f), dp(13f), dp(12f)); layoutParams = LL(MATCH, WRAP).apply { bottomMargin = dp(9f) } }
                val left = col().apply { layoutParams = LL(0, WRAP, 1f) }
                val role = inv.s("grant_role", "member")
                // Only a hint of the code is shown, after the dots.
                left.addView(txt("····" + inv.s("code_hint"), 16f, INK, 700, 0.11f))
                // An unused invite says when it was made rather than a bare "Used 0 times".
                val usesLine = when {
                    inv.i("uses") == 0 && inv.l("created_at") != 0L ->
                        "Made ${K.dayMon(inv.l("created_at"))} · not used yet"
                    inv.i("uses") == 1 -> "Used 1 time"
                    else -> "Used ${inv.i("uses")} times"
                }
                // A grant_role of officer reads "Officer code"; any other value, or none, reads
                // "Member code"; revoked invites turn red.
                left.addView(txt((if (role == "officer") "Officer code" else "Member code") + " · " + usesLine + (if (revoked) " · REVOKED" else ""), 12f, if (revoked) RED else MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(3f) } })
                aRow.addView(left)
                // Only a live invite gets a Revoke button.
                if (!revoked) aRow.addView(btn("Revoke", "white", true).also { rv ->
                    rv.setOnClickListener {
                        Api.request("POST", "/invites/${inv.s("id")}/revoke", JSONObject(), InvitesRevokeResult(activity, board, listBox, ctx))
                    }
                })
                listBox.addView(aRow)
            }
        }
    }
}

// --- Join requests ---

internal fun MainActivity.applicationsScreen(b: Board): View {
    chromeSub("Join requests")
    val scroll = ScrollView(this); val box = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(20f)) }; scroll.addView(box)
    // The first load runs without done; the refresh passes one to end the spinner.
    reloadApplications(b, box, this, this)
    return pullWrap(scroll) { done -> reloadApplications(b, box, this, this, ApplicationsDoneAction(done)) }
}

internal fun reloadApplications(board: Board, box: LinearLayout, ctx: MainActivity, activity: MainActivity, done: (() -> Unit)? = null) {
    with(ctx) {
        Api.request("GET", "/boards/${board.id}/applications", null) { res, _ ->
            done?.invoke(); box.removeAllViews()
            val apps = res?.a("applications")?.objs() ?: emptyList()
            if (apps.isEmpty()) box.addView(txt("No one is waiting.", 12.5f, MUT, 400))
            apps.forEach { a ->
                val u = User(a.o("user"))
                val r = row().apply { gravity = Gravity.CENTER_VERTICAL; background = pressCard(); setPadding(dp(13f), dp(12f), dp(13f), dp(12f)); layoutParams = LL(MATCH, WRAP).apply { bottomMargin = dp(9f) } }
                r.addView(avatar(u, 40f))
                val mid = col().apply { layoutParams = LL(0, WRAP, 1f).apply { marginStart = dp(12f); marginEnd = dp(8f) } }
                mid.addView(txt(u.displayName, 15f, INK, 700))
                // The applicant's message line appears only when it is not blank.
                if (a.s("message").isNotBlank()) mid.addView(txt(a.s("message"), 13f, MUT, 400))
                mid.addView(txt(K.relTime(a.l("created_at")), 11.5f, FAINT, 400))
                r.addView(mid)
                r.addView(btn("Let in", "black", true).apply { setOnClickListener {
                    // Approve and deny post an empty JSON body; the callbacks get the box so the
                    // list can reload.
                    Api.request("POST", "/boards/${board.id}/applications/${a.s("id")}/approve", JSONObject(), ApproveApplicationCallback(activity, u, board, box, ctx))
                } })
                r.addView(btn("Deny", "white", true).apply { layoutParams = LL(WRAP, WRAP).apply { marginStart = dp(6f) }; setOnClickListener {
                    Api.request("POST", "/boards/${board.id}/applications/${a.s("id")}/deny", JSONObject(), DenyApplicationCallback(activity, board, box, ctx))
                } })
                box.addView(r)
            }
        }
    }
}

// --- Safety ---

internal fun MainActivity.safetyScreen(): View {
    chromeSub("Safety")
    val scroll = ScrollView(this); val root = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(20f)) }; scroll.addView(root)
    // The reports queue is the current hub's, for its officers only.
    val cur = board?.takeIf { it.role == "owner" || it.role == "officer" }
    if (cur != null) {
        root.addView(sectionTitle("Reports in ${cur.name}"))
        val qBox = col().apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(8f); bottomMargin = dp(18f) } }
        root.addView(qBox)
        // The reports and blocks requests are independent; each fills only its own box, whichever
        // answers first.
        safetyScreenLoadQueue(cur, qBox, this, this)
    }
    root.addView(sectionTitle("Blocked"))
    val blockBox = col().apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(8f) } }
    root.addView(blockBox)
    safetyScreenLoadBlocks(blockBox, this, this)
    return scroll
}

internal fun safetyScreenLoadQueue(cur: Board, qBox: LinearLayout, ctx: MainActivity, activity: MainActivity) {
    with(ctx) {
        Api.request("GET", "/boards/${cur.id}/reports", null) { res, err ->
            qBox.removeAllViews()
            val reports = res?.a("reports")?.objs() ?: emptyList()
            // An error shows its own line instead of "Nothing to review".
            if (err != null) qBox.addView(txt("Reports didn't load.", 12.5f, MUT, 400))
            else if (reports.isEmpty()) qBox.addView(txt("Nothing to review.", 12.5f, MUT, 400))
            reports.forEach { r ->
                val card = col().apply { background = pressCard(); setPadding(dp(13f), dp(12f), dp(13f), dp(12f)); layoutParams = LL(MATCH, WRAP).apply { bottomMargin = dp(9f) } }
                // A blank reason falls back to "Reported" plus the report's kind.
                card.addView(txt(r.s("reason").ifBlank { "Reported ${r.s("kind")}" }, 14f, INK, 700))
                card.addView(txt(r.s("excerpt"), 12.5f, MUT, 400).apply { maxLines = 2 })
                card.addView(txt("By ${r.s("reporter_name")} · ${K.relTime(r.l("created_at")).lowercase()}", 11.5f, FAINT, 400))
                card.isClickable = true; card.pressable()
                card.setOnClickListener(SafetyQueueItemClickListener(r, activity, cur, qBox, ctx))
                qBox.addView(card)
            }
        }
    }
}

internal object SafetyQueueClicks {
    fun queueItemClicked(item: JSONObject, activity: MainActivity, board: Board, qBox: LinearLayout, ctx: MainActivity, view: View) {
        // Resolve and dismiss both post to this report path plus a suffix.
        val path = "/boards/${board.id}/reports/${item.s("id")}"
        activity.menuSheet(item.s("reason").ifBlank { "Report" }, listOf(
            "Resolve" to { Api.request("POST", "$path/resolve", JSONObject(), ResolveCallback(activity, board, qBox, ctx)) },
            "Dismiss" to { Api.request("POST", "$path/dismiss", JSONObject(), DismissCallback(activity, board, qBox, ctx)) },
        ))
    }
}

internal fun safetyScreenLoadBlocks(blockBox: LinearLayout, ctx: MainActivity, activity: MainActivity) {
    with(ctx) {
        Api.request("GET", "/blocks", null) { res, _ ->
            blockBox.removeAllViews()
            val blocks = res?.a("blocks")?.objs() ?: emptyList()
            if (blocks.isEmpty()) blockBox.addView(txt("You haven't blocked anyone.", 12.5f, MUT, 400))
            blocks.forEach { o ->
                val u = User(o)
                blockBox.addView(row().apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(9f), 0, dp(9f))
                    addView(avatar(u, 36f))
                    addView(txt(u.displayName, 15f, INK, 700).apply { layoutParams = LL(0, WRAP, 1f).apply { marginStart = dp(12f) } })
                    addView(btn("Unblock", "white", true).apply { setOnClickListener {
                        // Unblocking sends a DELETE with the user's id.
                        Api.request("DELETE", "/blocks/${u.id}", null, UnblockCallback(activity, blockBox, ctx))
                    } })
                })
            }
        }
    }
}

// --- Mod log, standings, hub stats ---

internal fun MainActivity.modLogScreen(b: Board): View {
    chromeSub("Mod log")
    val scroll = ScrollView(this); val box = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(20f)) }; scroll.addView(box)
    fun load(done: (() -> Unit)? = null) {
        Api.request("GET", "/boards/${b.id}/modlog", null) { res, _ ->
            done?.invoke(); box.removeAllViews()
            val entries = res?.a("entries")?.objs() ?: emptyList()
            if (entries.isEmpty()) box.addView(txt("Nothing logged yet.", 12.5f, MUT, 400))
            entries.forEach { e ->
                box.addView(txt(listOf(e.s("actor_name"), e.s("action"), e.s("target_name")).filter { it.isNotBlank() }.joinToString(" "), 13.5f, INK, 600).apply { setPadding(0, dp(10f), 0, 0) })
                box.addView(txt(K.relTime(e.l("created_at")), 11.5f, MUT, 400).apply { setPadding(0, dp(2f), 0, dp(10f)) })
                box.addView(hairline())
            }
        }
    }
    load()
    return pullWrap(scroll) { done -> load(ModLogDone(done)) }
}

internal fun MainActivity.standingsScreen(b: Board): View {
    chromeSub("Standings")
    val scroll = ScrollView(this); val box = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(20f)) }; scroll.addView(box)
    fun load(done: (() -> Unit)? = null) {
        // The server ranks them, best first.
        Api.request("GET", "/boards/${b.id}/standings", null) { res, _ ->
            done?.invoke(); box.removeAllViews()
            val standings = res?.a("standings")?.objs() ?: emptyList()
            if (standings.isEmpty()) box.addView(txt("No shows yet.", 12.5f, MUT, 400))
            // The rank is the position in the server's order, starting at 1.
            standings.forEachIndexed { i, m ->
                box.addView(memberRow(avatar(User(m), 40f), "${i + 1}. ${User(m).displayName}", "Showed-Up · " + (showedUpLabel(m) ?: showedUpText(null)), null, false, null))
            }
        }
    }
    load()
    return pullWrap(scroll) { done -> load(StandingsScreenDoneAction(done)) }
}

internal fun MainActivity.hubStatsScreen(b: Board): View {
    chromeSub("Hub stats")
    val scroll = ScrollView(this); val root = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(20f)) }; scroll.addView(root)
    // The counts come from the Board already held; no request is made here.
    root.addView(statGrid(listOf("${b.memberCount}" to "Members", "${b.onlineCount}" to "Online now", "${b.roomNow}" to "In the room")))
    root.addView(ctaBtn("Export member list", "black", HubStatsExportRequest(this, b, this)).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) } })
    return scroll
}

/** A GET whose body is plain text, with Api.raw's headers and errors; the answer arrives on the main thread. */
internal fun fetchText(activity: MainActivity, path: String, cb: (String?, ApiException?) -> Unit) {
    // The request runs on ioPool; every outcome, success or failure, is posted back to mainHandler
    // for cb.
    ioPool.execute {
        try {
            val text = Api.rawText("GET", path)
            mainHandler.post { cb(text, null) }
        } catch (e: ApiException) {
            mainHandler.post { cb(null, e) }
        } catch (e: Exception) {
            // Any other exception is wrapped as an ApiException with code 0, using "network error"
            // when it has no message.
            mainHandler.post { cb(null, ApiException(e.message ?: "network error", 0)) }
        }
    }
}

/**
 * Builds the copy action and runs it at once.
 */
internal fun copyMembers(activity: MainActivity, b: Board, text: String) = CopyMembersAction(activity, b, text)()

internal fun shareMembers(activity: MainActivity, text: String) = activity.shareText(text)
