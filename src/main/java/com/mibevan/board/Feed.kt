/*
 * The feed tab loads the hub's pins, hides those from muted authors, and redraws only when a
 * fingerprint of the pin JSON changes. The poll hook, a socket hook for pin.created and
 * pull-to-refresh all call the same load. openCalloutsScreen lists open callouts across hubs with
 * a take-a-slot button on each one. claimFlow claims directly for members and otherwise asks to
 * join the hub first. sendPinPickerSheet lists up to twelve of the current hub's pins and sends
 * the chosen one to a user as a DM text with a link.
 */
package com.mibevan.board

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// The hub feed tab, the open-callouts screen (claims across hubs) and the pin picker that sends
// one of this hub's pins by DM.

// --- Feed tab ---

internal fun feedScreen(activity: MainActivity): View {
    activity.chromeTabs()
    val scroll = ScrollView(activity)
    val c = col(activity).apply { setPadding(activity.dp(16f), activity.dp(14f), activity.dp(16f), activity.dp(22f)) }
    scroll.addView(c)
    c.addView(row(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(activity.txt("Open callouts · find players in any hub", 12.5f, K.INK, 700), LL(0, WRAP, 1f))
        addView(ImageView(activity).apply { setImageResource(R.drawable.ic_chevron_right); setColorFilter(K.INK) }, LL(activity.dp(16f), activity.dp(16f)))
        isClickable = true
        setOnClickListener { activity.openCalloutsScreen() }
    }, LL(MATCH, WRAP).apply { bottomMargin = activity.dp(12f) })
    // With no hub there is an empty state and nothing is loaded.
    val b = activity.board ?: return scroll.also { c.addView(activity.emptyStateKind("feed", "No hub yet.", "Pick or join a hub on Home.")) }
    c.addView(col(activity).apply {
        background = activity.pressCard()
        setPadding(activity.dp(14f), activity.dp(14f), activity.dp(14f), activity.dp(14f))
        addView(activity.txt("Pin something to ${b.name}", 14.5f, K.INK, 700))
        isClickable = true; pressable()
        setOnClickListener { activity.openComposer() }
    }, LL(MATCH, WRAP).apply { bottomMargin = activity.dp(12f) })
    val queuedLine = activity.txt("", 12.5f, K.MUT, 400).apply { visibility = View.GONE }
    c.addView(queuedLine, LL(MATCH, WRAP).apply { bottomMargin = activity.dp(12f) })
    val listBox = col(activity)
    c.addView(listBox)
    // Fingerprint of the last list drawn, used to skip redraws when nothing has changed.
    var fp: String? = null
    fun load(done: (() -> Unit)?) {
        Api.request("GET", "/boards/${b.id}/pins", null) { res, err ->
            done?.invoke()
            // The queued-pins line is refreshed on every response, failures included.
            val queued = Session.queuedCount()
            queuedLine.text = plural(queued, "pin") + " waiting to send · they go out when you're back online"
            queuedLine.visibility = if (queued > 0) View.VISIBLE else View.GONE
            if (err != null || res == null) {
                // On failure the list already shown is kept; the message appears only if nothing
                // is shown.
                if (listBox.childCount == 0) listBox.addView(activity.txt("Couldn't load the feed.", 12.5f, K.MUT, 400))
                return@request
            }
            val muted = Session.mutedAuthors()
            val pins = res.a("pins").objs().map { Pin(it) }.filter { it.author?.id !in muted }
            // Joins the hash of each pin's JSON with "|", so two pins give something like
            // "123|-456".
            val f = pins.joinToString("|") { it.j.toString().hashCode().toString() }
            // An unchanged fingerprint skips the redraw, keeping the views and scroll position,
            // but only when the box already has children, so the first load always draws.
            if (f == fp && listBox.childCount > 0) return@request
            fp = f
            listBox.removeAllViews()
            if (pins.isEmpty()) listBox.addView(activity.emptyStateKind("feed", "Nothing pinned yet.", "Be first: a post, a poll, a callout."))
            for (p in pins) {
                listBox.addView(activity.pinCard(p), LL(MATCH, WRAP).apply { bottomMargin = activity.dp(4f) })
                // The comment line is added only under pins that have at least one comment.
                if (p.commentCount > 0) listBox.addView(activity.txt(plural(p.commentCount, "comment") +
                    (p.lastCommentAuthor?.let { " · last from $it, " + K.relTime(p.lastCommentAt).lowercase() } ?: ""), 11.5f, K.MUT, 400),
                    LL(MATCH, WRAP).apply { bottomMargin = activity.dp(10f) })
            }
            // Set by the composer after a successful send, and cleared here so the flash plays
            // once.
            if (activity.pinnedFlash) {
                activity.pinnedFlash = false
                scroll.scrollTo(0, 0)
                listBox.getChildAt(0)?.apply { alpha = 0.4f; animate().alpha(1f).setDuration(600).start() }
            }
        }
    }
    activity.screenPollHook = { load(null) }
    // Only pin.created messages trigger a reload; other socket messages are ignored.
    activity.screenWsHook = { m -> if (m.s("t") == "pin.created") load(null) }
    load(null)
    return activity.pullWrap(scroll) { done -> load(done) }
}

// --- Open callouts ---

internal fun MainActivity.openCalloutsScreen() {
    chromeSub("Open callouts")
    val scroll = ScrollView(this)
    val listBox = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(22f)) }
    scroll.addView(listBox)
    // Starts as a no-op and is pointed at a reload once fetchOpen exists; the poll hook and each
    // claim button read it later.
    val loadOpenRef = Ref.ObjectRef<() -> Unit>().apply { element = CalloutsLoadOpenNoop }
    fun fetchOpen(onDone: (() -> Unit)?) {
        Api.request("GET", "/callouts/open", null) { res, err ->
            onDone?.invoke()
            if (err != null || res == null) return@request
            // On failure the current list is left as it is.
            listBox.removeAllViews()
            val list = res.a("pins").objs()
            if (list.isEmpty()) listBox.addView(emptyStateKind("callouts", "No open callouts.", "When a hub needs players, it shows here."))
            for (o in list) {
                val pin = Pin(o)
                val boardName = o.s("board_name")
                val d = pin.data
                val slots = pin.j.a("slots").objs()
                // A slot counts as filled when claimed_by is present and not null.
                val filled = slots.filter { !it.isNull("claimed_by") }.map { seatUser(it, "claimed_by") }
                // Uses the slots array length when there is one, otherwise the total from data: no
                // slots and slots_total 4 gives 4.
                val total = if (slots.isNotEmpty()) slots.size else d.slotsTotal()
                // Blank parts are dropped; rank gets a "Rank " prefix, role a "Needs " prefix, and
                // mic appears only when true.
                val meta = listOf(d.s("game"), d.s("platform"), d.s("region"), d.s("rank").let { if (it.isBlank()) "" else "Rank $it" },
                    d.s("role_needed").let { if (it.isBlank()) "" else "Needs $it" }, if (d.b("mic")) "Mic on" else "").filter { it.isNotBlank() }
                listBox.addView(col().apply {
                    background = pressCard()
                    setPadding(dp(13f), dp(13f), dp(13f), dp(13f))
                    addView(txt(boardName.uppercase(), 10f, K.MUT, 800, .16f))
                    // Untitled callouts show the game name instead.
                    addView(txt(pin.title.ifBlank { d.s("game") }, 15f, K.INK, 700), LL(MATCH, WRAP).apply { topMargin = dp(4f) })
                    if (meta.isNotEmpty()) addView(txt(meta.joinToString(" · "), 12.5f, K.MUT, 600), LL(MATCH, WRAP).apply { topMargin = dp(4f); bottomMargin = dp(8f) })
                    addView(slotRow(filled, total, "${filled.size} of ${plural(total, "slot")} filled"))
                    addView(btn("Take a slot", "white", true).apply { setOnClickListener { LoadOpenClaim(pin, pin.boardId, boardName, this@openCalloutsScreen, loadOpenRef).invoke() } },
                        LL(WRAP, WRAP).apply { topMargin = dp(9f) })
                }, LL(MATCH, WRAP).apply { bottomMargin = dp(10f) })
            }
        }
    }
    loadOpenRef.element = { fetchOpen(null) }
    screenPollHook = { loadOpenRef.element() }
    fetchOpen(null)
    // Pull-to-refresh fetches directly, and leaving the screen reselects the tab it was opened
    // from.
    push(pullWrap(scroll) { done -> fetchOpen(CalloutsDone(done)) }) { selectTab(currentTab) }
}

internal fun claimFlow(activity: MainActivity, loadOpenRef: Ref.ObjectRef<() -> Unit>, pin: Pin, boardId: String, boardName: String) {
    // A member claims at once; anyone else first confirms, then joins the public hub, and the
    // result goes to CalloutsClaimResult.
    if (activity.boards.any { it.id == boardId }) doClaim(pin, activity, loadOpenRef)
    else confirmSheet(activity, "Join $boardName?", "Taking this slot makes you a member of $boardName.", "Not now", "Join and take it") {
        Api.request("POST", "/boards/$boardId/join-public", JSONObject(), CalloutsClaimResult(activity, pin, loadOpenRef))
    }
}

/** Claims through actClaim, whose refresh is the callouts screen's poll hook (loadOpenRef). */
internal fun doClaim(pin: Pin, activity: MainActivity, loadOpenRef: Ref.ObjectRef<() -> Unit>) {
    activity.actClaim(pin)
}

// --- Send a pin by DM ---

internal fun sendPinPickerSheet(activity: MainActivity, user: User) {
    val c = col(activity)
    c.addView(activity.txt("Send a pin to ${user.displayName}", 17f, K.INK, 800))
    val box = col(activity).apply { setPadding(0, activity.dp(8f), 0, 0) }
    c.addView(box)
    val close = activity.sheet(c)
    // With no hub the sheet is still open and shows this line instead of pins.
    val b = activity.board ?: return box.addView(activity.txt("Join a hub to send its pins.", 12.5f, K.MUT, 400))
    Api.request("GET", "/boards/${b.id}/pins", null) { res, _ ->
        val pins = res?.a("pins")?.objs()?.take(12)?.map { Pin(it) } ?: emptyList()
        if (pins.isEmpty()) box.addView(activity.txt("Nothing pinned on ${b.name} yet.", 12.5f, K.MUT, 400))
        for (p in pins) box.addView(row(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, activity.dp(10f), 0, activity.dp(10f))
            // Falls back to the raw type in capitals when it has no name.
            addView(activity.txt(Pin.NAMES[p.type] ?: p.type.uppercase(), 10f, K.RED, 800, .16f), LL(WRAP, WRAP).apply { marginEnd = activity.dp(8f) })
            // Untitled pins show their body, cut to one line.
            addView(ellipsizeOneLine(activity.txt(p.title.ifBlank { p.body }, 14f, K.INK, 600)), LL(0, WRAP, 1f))
            addView(activity.txt(K.relTime(p.createdAt), 11f, K.MUT, 600))
            isClickable = true
            setOnClickListener {
                // The text is the title, or the type name, or "A pin", followed by a link that
                // ends in the pin id.
                val text = p.title.ifBlank { Pin.NAMES[p.type] ?: "A pin" } + " · https://links.example/pin/" + p.id
                // The sheet closes only on success, so after an error another pin can be picked.
                Api.request("POST", "/dms/${user.id}/messages", JSONObject().put("body", text)) { _, err ->
                    if (err != null) activity.toast(err.message ?: "Couldn't send")
                    else { close(); activity.toast("Sent to ${user.displayName}") }
                }
            }
        })
    }
}
