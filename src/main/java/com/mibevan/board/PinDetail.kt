/*
 * Builds the pin detail screen and keeps it current. pinDetailScreen creates Ref boxes for the
 * current pin, its fingerprints, the comment list, the composer field and two refresh callbacks,
 * then stacks body, host tools and comments in a scroll view above a comment bar. renderBody,
 * paintTools and renderComments each clear their own container and rebuild it from pinRef, so they
 * can run again after every fetch. Buttons and API callbacks call through the refresh boxes rather
 * than a fixed lambda, and the activity's poll and websocket hooks call the same box.
 * toggleSyncItem restyles a game-night row at once and puts the old style back if the save fails.
 * pinMenu and editPinSheet build the action sheet and the edit sheet.
 */
package com.mibevan.board

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// The pin detail screen: body, host tools, comments, the sync-list tick, and the pin menu with
// its edit sheet.

private const val HEART = "\u2764\ufe0f"

/** A person on a slot or roster entry, built from the entry's own fields as PinCard builds it. */
internal fun seatUser(e: JSONObject, idKey: String) = User(JSONObject().put("id", e.s(idKey)).put("display_name", e.s("display_name"))
    .put("username", e.s("username")).put("avatar_url", e.sn("avatar_url") ?: JSONObject.NULL))

/**
 * Adds v below the previous child with a top margin of topDp converted by v.dp; height is always
 * WRAP and width defaults to WRAP unless a caller passes MATCH.
 */
private fun LinearLayout.addTop(v: View, topDp: Float, w: Int = WRAP) = addView(v, LL(w, WRAP).apply { topMargin = v.dp(topDp) })

// --- Screen ---

internal fun pinDetailScreen(activity: MainActivity, pin: Pin): View {
    // Holds the latest Pin. Click handlers read pinRef.element when tapped, not when built, so
    // they act on the refreshed pin rather than the one passed in.
    val pinRef = Ref.ObjectRef<Pin>().apply { element = pin }
    // Starts null and is seeded below with the hash of the first pin's JSON text before the first
    // fetch, then handed to PinRefreshHandler.
    val pinFp = Ref.ObjectRef<String?>()
    // A no-op placeholder, because the menu, send and body handlers capture this box before the
    // real refresh lambda exists; it is replaced further down.
    val refreshFn = Ref.ObjectRef<() -> Unit>().apply { element = PinDetailNoopRefresh }
    // A second box for the host tools, so paintTools and its callbacks can be given their own
    // refresh; it ends up holding the same lambda as refreshFn.
    val toolsRefreshRef = Ref.ObjectRef<() -> Unit>().apply { element = PinDetailToolsNoopRefresh }
    val commentsFp = Ref.ObjectRef<String?>()
    val commentList = Ref.ObjectRef<List<JSONObject>?>()
    // Boxed so the Reply action in renderComments can write into the composer field, which is
    // created only after the comment views are set up.
    val input = Ref.ObjectRef<EditText>()
    // The subtitle falls back to "Pin" when the type has no entry in Pin.NAMES.
    activity.chromeSub(Pin.NAMES[pin.type] ?: "Pin")
    activity.chromeAction(activity.iconBtn(R.drawable.ic_more_vertical).apply {
        // PinDetailMoreRefreshAction wraps the box, not its current value, so after a menu change
        // it runs whichever refresh is stored at that moment.
        setOnClickListener { activity.pinMenu(pinRef.element, PinDetailMoreRefreshAction(refreshFn)) }
    })
    val root = col(activity).apply { layoutParams = LL(MATCH, MATCH) }
    val inner = col(activity).apply { setPadding(activity.dp(16f), activity.dp(12f), activity.dp(16f), activity.dp(16f)) }
    val body = col(activity)
    val toolsBox = col(activity)
    val commentsBox = col(activity)
    inner.addView(body); inner.addView(toolsBox); inner.addView(commentsBox)
    // Height 0 with weight 1 lets the scroll view take all the space left over, so the composer
    // bar added afterwards stays at the bottom.
    root.addView(ScrollView(activity).apply { addView(inner) }, LL(MATCH, 0, 1f))
    val composerBar = row(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(activity.dp(12f), activity.dp(8f), activity.dp(12f), activity.dp(8f))
    }
    input.element = activity.field("Add a comment")
    composerBar.addView(input.element, LL(0, WRAP, 1f))
    composerBar.addView(activity.btn("Send", "default", true).apply {
        setOnClickListener {
            // Trimmed text that ends up empty sends nothing; otherwise the comment goes to the id
            // of the pin held in pinRef at tap time.
            val text = input.element.text.toString().trim()
            if (text.isNotEmpty()) Api.request("POST", "/pins/${pinRef.element.id}/comments", JSONObject().put("body", text),
                PinDetailSendResult(activity, input, refreshFn))
        }
    }, LL(WRAP, WRAP).apply { marginStart = activity.dp(8f) })
    root.addView(composerBar)
    // Fetches the pin by its current id and passes PinRefreshHandler every box and container this
    // screen uses.
    val refresh = {
        Api.request("GET", "/pins/" + pinRef.element.id, null, PinRefreshHandler(pinFp, pinRef, composerBar, body, activity, activity,
            refreshFn, toolsBox, toolsRefreshRef, commentsFp, commentList, commentsBox, input))
    }
    // From here on every holder of either box resolves to the real fetch instead of the no-op.
    refreshFn.element = refresh
    toolsRefreshRef.element = refresh
    // First paint uses the pin passed in, so the screen shows content before the network answers.
    renderBody(body, pinRef, activity, activity, refreshFn)
    paintTools(toolsBox, pinRef, activity, toolsRefreshRef)
    // A cancelled pin hides the comment bar.
    composerBar.visibility = if (pin.status == "cancelled") View.GONE else View.VISIBLE
    // The fingerprint is the decimal text of the JSON string's hashCode.
    pinFp.element = pin.j.toString().hashCode().toString()
    refresh()
    // Polls call through the box, so a later swap of refreshFn is picked up.
    activity.screenPollHook = { refreshFn.element() }
    // Only websocket messages with t equal to "comment" and a pin_id matching the shown pin
    // trigger a refresh; any other message is ignored.
    activity.screenWsHook = { m -> if (m.s("t") == "comment" && m.s("pin_id") == pinRef.element.id) refreshFn.element() }
    return root
}

/**
 * Clears body first, so repeated calls after each fetch never stack duplicate views.
 */
internal fun renderBody(body: LinearLayout, pinRef: Ref.ObjectRef<Pin>, activity: MainActivity, ctx: MainActivity, refreshFn: Ref.ObjectRef<() -> Unit>) {
    body.removeAllViews()
    val p = pinRef.element
    val me = activity.me
    val d = p.data
    body.addView(ctx.row().apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(ctx.avatar(p.author, 36f))
        addView(ctx.col().apply {
            addView(ctx.txt(p.author?.displayName ?: "Former member", 14f, K.INK, 700))
            addView(ctx.txt(K.relTime(p.createdAt), 12f, K.MUT, 400))
        }, LL(0, WRAP, 1f).apply { marginStart = ctx.dp(10f) })
        // Without an author the header shows "Former member" and is not clickable.
        p.author?.let { a -> isClickable = true; setOnClickListener { activity.actOpenUser(a.id) } }
    })
    // A blank title or body adds nothing, so no empty gap appears.
    if (p.title.isNotBlank()) body.addTop(ctx.txt(p.title, 20f, K.INK, 800), 12f)
    if (p.body.isNotBlank()) body.addTop(ctx.txt(p.body, 15f, K.INK, 400), 6f)
    // pinTypeBlock can return null, in which case no type block or clip click is added.
    ctx.pinTypeBlock(p, Pin.isPaper(p.type), detail = true)?.let { block ->
        block.withTopMargin(12f)
        body.addView(block)
        val media = d.sn("media_url")
        // Only a clip with a media_url opens a video viewer; a value not starting with "http" is
        // treated as a path and prefixed with K.ORIGIN, so "/m/a.mp4" becomes K.ORIGIN +
        // "/m/a.mp4".
        if (p.type == "clip" && media != null) block.setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(if (media.startsWith("http")) media else K.ORIGIN + media), "video/*"))
        }
    }
    when (p.type) {
        "gathering" -> if (p.status != "cancelled" && p.status != "draft") {
            val roster = p.j.a("roster").objs()
            // The state of the first roster entry for the signed-in user, or null when they are
            // not on the roster, in which case no button gets the "default" style.
            val myState = roster.firstOrNull { it.s("user_id") == me?.id }?.s("state")
            body.addTop(ctx.row().apply {
                // The button matching the user's current state is drawn "default" and the others
                // "white"; each calls actReady with its own state.
                listOf("ready" to "I'm in", "maybe" to "Maybe", "out" to "Can't make it").forEach { (st, label) ->
                    addView(ctx.btn(label, if (myState == st) "default" else "white", true).apply { setOnClickListener { activity.actReady(p, st) } },
                        LL(WRAP, WRAP).apply { marginEnd = ctx.dp(6f) })
                }
            }, 12f)
            // Groups follow a fixed order, In, Maybe, Out; an empty group is skipped with its
            // heading, and entries with any other state are not listed.
            for ((st, head) in listOf("ready" to "In", "maybe" to "Maybe", "out" to "Out")) {
                val group = roster.filter { it.s("state") == st }
                if (group.isEmpty()) continue
                body.addTop(ctx.flabel(head), 12f)
                for (e in group) body.addTop(ctx.row().apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(ctx.avatar(seatUser(e, "user_id"), 28f))
                    addView(ctx.txt(e.s("display_name"), 13.5f, K.INK, 600), LL(WRAP, WRAP).apply { marginStart = ctx.dp(8f) })
                    isClickable = true
                    setOnClickListener { activity.actOpenUser(e.s("user_id")) }
                }, 6f)
            }
            // The room button shows unless data has open_room set to false; a missing key counts
            // as true.
            if (d.b("open_room", true)) body.addTop(ctx.btn("Open the room", "white", true).apply { setOnClickListener { activity.actOpenGatheringBooth(p) } }, 12f)
        }
        "lfg" -> {
            val slots = p.j.a("slots").objs()
            // Full needs at least one slot and no unclaimed slot, so a callout with 3 of 3 slots
            // claimed is full while one with no slots never is.
            val full = slots.isNotEmpty() && slots.none { it.isNull("claimed_by") }
            val mine = slots.any { !it.isNull("claimed_by") && it.s("claimed_by") == me?.id }
            val onList = p.j.a("waitlist").strings().contains(me?.id)
            // The waitlist button is hidden from the author, from anyone holding a slot and on
            // cancelled pins; it appears when the callout is full or the user is already listed,
            // so a listed user can still leave after a slot frees up.
            if (p.author?.id != me?.id && !mine && p.status != "cancelled" && (full || onList)) {
                body.addTop(ctx.btn(if (onList) "Leave the waitlist" else "Join the waitlist", "white", true).apply {
                    setOnClickListener {
                        // onList is captured at render time and picks DELETE to leave or POST to
                        // join; both callbacks get the refresh box.
                        if (onList) Api.request("DELETE", "/pins/${p.id}/waitlist", null, LeaveWaitlistCallback(activity, PinDetailMoreRefreshAction(refreshFn)))
                        else Api.request("POST", "/pins/${p.id}/waitlist", JSONObject(), JoinWaitlistCallback(activity, PinDetailMoreRefreshAction(refreshFn)))
                    }
                }, 9f)
            }
        }
        "challenge" -> if (d.s("status", d.s("state", "open")) == "open" && me != null && d.sn("opponent_id") == me.id) {
            // Decline shows only while the challenge status, read from "status", then "state",
            // then defaulting to "open", is open and the signed-in user is the opponent.
            body.addTop(ctx.btn("Decline", "white", true).apply {
                setOnClickListener { Api.request("POST", "/challenges/${p.id}/decline", JSONObject(), PinDetailDeclineResult(activity, refreshFn)) }
            }, 9f)
        }
        "gamenight" -> {
            // items and my_sync are matched by index; optBoolean yields false for a missing index,
            // so a my_sync shorter than items leaves the trailing items unticked.
            val items = d.a("items").objs()
            val mySync = d.a("my_sync")
            if (items.isNotEmpty()) body.addTop(ctx.flabel("Sync list"), 14f)
            items.forEachIndexed { i, item ->
                val done = mySync.optBoolean(i)
                // The refs let the click listener restyle these same TextViews; urlRef stays null
                // for an item without a url.
                val nameRef = Ref.ObjectRef<TextView?>()
                val urlRef = Ref.ObjectRef<TextView?>()
                body.addView(ctx.row().apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, ctx.dp(8f), 0, ctx.dp(8f))
                    addView(ImageView(ctx).apply {
                        background = pillBg(Color.WHITE, K.INK, ctx)
                        if (done) { setImageResource(R.drawable.ic_check); setColorFilter(K.INK) }
                    }, LL(ctx.dp(18f), ctx.dp(18f)).apply { marginEnd = ctx.dp(10f) })
                    addView(ctx.col().apply {
                        nameRef.element = ctx.txt(item.s("name"), 14f, K.INK, 600).also { addView(it) }
                        item.sn("url")?.let { u -> urlRef.element = ctx.txt(u, 12f, K.MUT, 400).also { addView(it) } }
                    }, LL(0, WRAP, 1f))
                    // Applies the initial strike-through from the saved state; the listener below
                    // receives the index and that state.
                    styleSyncRow(nameRef.element, urlRef.element, done)
                    isClickable = true
                    setOnClickListener(SyncItemClickListener(p.id, activity, items, mySync, i, done, nameRef, urlRef))
                })
            }
        }
    }
    // Counts heart reactions and reports whether the signed-in user gave one, which turns the
    // counter red.
    val (count, mine) = p.myReactionCount(me?.id ?: "", HEART)
    body.addTop(ctx.row().apply {
        addView(ctx.txt("♥ $count", 13f, if (mine) K.RED else K.MUT, 800).apply { isClickable = true; setOnClickListener { activity.actReact(p) } })
        addView(ctx.txt(" · " + plural(p.commentCount, "comment"), 13f, K.MUT, 600))
    }, 14f)
}

/**
 * The tools box is hidden first and shown only at the end if anything beyond the heading was
 * added.
 */
internal fun paintTools(toolsBox: LinearLayout, pinRef: Ref.ObjectRef<Pin>, activity: MainActivity, toolsRefreshRef: Ref.ObjectRef<() -> Unit>) {
    toolsBox.removeAllViews()
    val p = pinRef.element
    val a = activity
    val me = a.me
    toolsBox.visibility = View.GONE
    // Only the signed-in author of a pin that is not cancelled gets host tools.
    if (me == null || p.author?.id != me.id || p.status == "cancelled") return
    val d = p.data
    val now = System.currentTimeMillis()
    // A game night counts as active until gnState reports SETTLED.
    val nightOn = p.type == "gamenight" && gnState(p, now) != GnState.SETTLED
    toolsBox.addTop(a.flabel("Host tools"), 16f)
    if (p.type == "gathering" || nightOn) {
        // Holds the pending start time in ms; 0 is treated as not set, both for the label and for
        // the save guard.
        val editStartsAt = Ref.LongRef().apply { element = d.epochMs("starts_at") }
        val timeText = a.txt(if (editStartsAt.element != 0L) K.dayTime(editStartsAt.element) + " " + K.zone(editStartsAt.element) else "Not set", 14f, K.INK, 700)
        toolsBox.addView(a.row().apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, a.dp(8f), 0, a.dp(8f))
            addView(timeText, LL(0, WRAP, 1f))
            addView(ImageView(a).apply { setImageResource(R.drawable.ic_edit_pencil); setColorFilter(K.INK) }, LL(a.dp(18f), a.dp(18f)))
            isClickable = true
            // The picker opens at the pending time, or at the next full hour when it is 0;
            // EditStartsListener gets the box and the label to update.
            setOnClickListener { a.pickDateTime(editStartsAt.element, EditStartsListener(editStartsAt, timeText)) }
        }, LL(MATCH, WRAP))
        toolsBox.addView(a.btn("Save time", "default", true).apply {
            setOnClickListener {
                // Save refuses while no time is picked, otherwise PATCHes only data.starts_at in
                // ms.
                if (editStartsAt.element == 0L) a.toast("Pick a time first")
                else Api.request("PATCH", "/pins/${p.id}", JSONObject().put("data", JSONObject().put("starts_at", editStartsAt.element)),
                    PinDetailSaveResult(a, toolsRefreshRef))
            }
        })
    }
    // Nudge is offered only for gatherings past the draft stage.
    if (p.type == "gathering" && p.status != "draft") toolsBox.addTop(a.btn("Nudge the roster", "white", true).apply {
        setOnClickListener { Api.request("POST", "/pins/${p.id}/nudge", JSONObject(), NudgeCallback(a)) }
    }, 8f)
    // People the host can mark: every slot holder for a callout, and for a gathering the ready
    // roster entries but only once starts_at is set and reached. A gathering starting in an hour,
    // or with no start time, gives an empty list.
    val marks = when (p.type) {
        "lfg" -> p.j.a("slots").objs().filter { !it.isNull("claimed_by") }.map { seatUser(it, "claimed_by") }
        "gathering" -> if (d.epochMs("starts_at").let { it != 0L && it <= now })
            p.j.a("roster").objs().filter { it.s("state") == "ready" }.map { seatUser(it, "user_id") } else emptyList()
        else -> emptyList()
    }
    for (u in marks) toolsBox.addTop(a.row().apply {
        gravity = Gravity.CENTER_VERTICAL
        // Posts the user id and came flag; the callback differs only in which outcome it reports.
        fun mark(came: Boolean) = Api.request("POST", "/pins/${p.id}/attendance", JSONObject().put("user_id", u.id).put("came", came),
            if (came) CameCallback(a, u, PinDetailMoreRefreshAction(toolsRefreshRef)) else NoShowCallback(a, u, PinDetailMoreRefreshAction(toolsRefreshRef)))
        addView(a.txt(u.displayName, 14f, K.INK, 600), LL(0, WRAP, 1f))
        addView(a.btn("Came", "white", true).apply { setOnClickListener { mark(true) } })
        addView(a.btn("No-show", "white", true).apply { setOnClickListener { mark(false) } }, LL(WRAP, WRAP).apply { marginStart = a.dp(6f) })
    }, 6f, MATCH)
    // Challenge state is read from "status", falling back to "state", then to "open".
    val state = d.s("status", d.s("state", "open"))
    // The first matching case wins, so only one closing action is offered: an open poll, any
    // callout, an open or accepted challenge, an unsettled game night, then any gathering. A
    // settled game night or a closed poll gets none.
    val end: Pair<String, () -> Unit>? = when {
        p.type == "poll" && p.status != "closed" -> "Close poll" to PinDetailClosePoll(pinRef, a, toolsRefreshRef)
        p.type == "lfg" -> "Cancel callout" to PinDetailCancelCallout(pinRef, a, toolsRefreshRef)
        p.type == "challenge" && (state == "open" || state == "accepted") -> "Cancel challenge" to PinDetailCancelChallenge(pinRef, a, toolsRefreshRef)
        nightOn -> "Cancel game night" to PinDetailCancelGameNight(pinRef, a, toolsRefreshRef)
        p.type == "gathering" -> "Cancel gathering" to PinDetailCancelGathering(pinRef, a, toolsRefreshRef)
        else -> null
    }
    if (end != null) toolsBox.addTop(a.btn(end.first, "white", true).apply {
        setOnClickListener {
            // The confirm text depends on whether the pin is a poll; confirming runs the chosen
            // closing action.
            confirmSheet(a, end.first + "?", if (p.type == "poll") "Votes stop and the results stay as they are." else "Everyone on it sees that it is off.",
                "Keep it", end.first) { end.second.invoke() }
        }
    }, 10f)
    // The heading is always the first child, so more than one child means at least one tool was
    // added.
    if (toolsBox.childCount > 1) toolsBox.visibility = View.VISIBLE
}

/**
 * Drops comments by authors muted on this phone, stores the visible list in commentList and
 * rebuilds commentsBox.
 */
internal fun renderComments(commentList: Ref.ObjectRef<List<JSONObject>?>, commentsBox: LinearLayout, pinRef: Ref.ObjectRef<Pin>, ctx: MainActivity, activity: MainActivity, input: Ref.ObjectRef<EditText>, refreshFn: Ref.ObjectRef<() -> Unit>, comments: List<JSONObject>) {
    val muted = Session.mutedAuthors()
    val shown = comments.filter { it.o("author").s("id") !in muted }
    commentList.element = shown
    commentsBox.removeAllViews()
    // The count is of shown comments after muting, not the server's total.
    commentsBox.addTop(ctx.sectionTitle("Comments · ${shown.size}"), 18f)
    if (shown.isEmpty()) commentsBox.addTop(ctx.txt("No comments yet. Say something.", 12.5f, K.MUT, 400), 8f)
    val myId = activity.me?.id
    for (c in shown) {
        val author = User(c.o("author"))
        // Uses the last heart entry in the reactions; with none the counter shows 0 and is not
        // red.
        val heart = c.a("reactions").objs().lastOrNull { it.s("emoji") == HEART }
        // Red only when the signed-in user's id is in that entry's users list.
        val hearted = heart?.a("users")?.strings()?.contains(myId) == true
        commentsBox.addView(ctx.row().apply {
            setPadding(0, ctx.dp(10f), 0, ctx.dp(4f))
            addView(ctx.avatar(author, 30f).apply { isClickable = true; setOnClickListener { activity.actOpenUser(author.id) } })
            addView(ctx.col().apply {
                addView(ctx.txt(author.displayName + " · " + K.relTime(c.l("created_at")), 12f, K.MUT, 600))
                addView(ctx.txt(c.s("body"), 14f, K.INK, 400))
            }, LL(0, WRAP, 1f).apply { marginStart = ctx.dp(10f); marginEnd = ctx.dp(8f) })
            addView(ctx.txt("♥ ${heart?.i("count") ?: 0}", 12.5f, if (hearted) K.RED else K.MUT, 800).apply {
                isClickable = true
                setOnClickListener { Api.request("POST", "/comments/${c.s("id")}/reactions", JSONObject().put("emoji", HEART), HeartReactionHandler(activity, refreshFn)) }
            })
            isClickable = true
            setOnClickListener {
                // Reply prefills "@" plus the username and a space, then moves the cursor to the
                // end: for "sam" the text is "@sam " with the cursor at 5. The trailing Unit gives
                // the lambda the () -> Unit type the menu needs.
                val reply = "Reply" to {
                    input.element.setText("@" + author.username + " ")
                    input.element.setSelection(input.element.text.length)
                    input.element.requestFocus(); Unit
                }
                // Report is offered only on other people's comments; "Report" is also passed in
                // the set argument.
                activity.menuSheet(null, listOf(reply) + if (author.id == myId) emptyList() else listOf("Report" to { reportSheet(activity, "comment", c.s("id")) }), setOf("Report"))
            }
        })
    }
}

// --- Game-night sync list ---

private fun styleSyncRow(name: TextView?, url: TextView?, done: Boolean) {
    // Setting done ORs in the strike-through bit, clearing it masks out only that bit, so other
    // paint flags survive; a null view is skipped.
    name?.apply {
        paintFlags = if (done) paintFlags or Paint.STRIKE_THRU_TEXT_FLAG else paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        setTextColor(if (done) K.MUT else K.INK)
    }
    // The link text is dimmed to half opacity for a done item.
    url?.alpha = if (done) 0.5f else 1f
}

internal fun toggleSyncItem(pinId: String, activity: MainActivity, items: List<JSONObject>, mySync: JSONArray, index: Int, wasDone: Boolean, nameRef: Ref.ObjectRef<TextView?>, urlRef: Ref.ObjectRef<TextView?>, view: View) {
    val done = !wasDone
    // Builds the full list for every item, flipping only index and reading the rest from mySync
    // with false as default: 3 items, mySync [true], index 2 not done gives [true, false, true].
    val next = JSONArray(items.indices.map { if (it == index) done else mySync.optBoolean(it) })
    K.tickHaptic(view)
    // The row is restyled before the request, so the tick shows at once.
    styleSyncRow(nameRef.element, urlRef.element, done)
    // On error the old style is restored and a message shown; on success the screen's poll hook
    // runs to reload.
    Api.request("POST", "/pins/$pinId/sync", JSONObject().put("my_sync", next)) { _, err ->
        if (err != null) { activity.toast(err.message ?: "Couldn't save"); styleSyncRow(nameRef.element, urlRef.element, wasDone) }
        else activity.screenPollHook?.invoke()
    }
}

// --- Pin menu ---

internal fun MainActivity.pinMenu(pin: Pin, afterChange: () -> Unit) {
    // Role on the pin's board; null when that board is not in the list, which hides the pin
    // toggle.
    val role = boards.firstOrNull { it.id == pin.boardId }?.role
    val mineAuthor = pin.author?.id == me?.id
    val items = ArrayList<Pair<String, () -> Unit>>()
    // Owners and officers can toggle the top pin; the request sends the opposite of the current
    // flag.
    if (role == "owner" || role == "officer") items += (if (pin.ownerPinned) "Unpin" else "Pin to the top") to {
        Api.request("POST", "/pins/${pin.id}/owner-pin", JSONObject().put("pinned", !pin.ownerPinned), PinMenuToggleResult(this, pin, afterChange))
    }
    if (mineAuthor) items += "Edit" to { editPinSheet(pin, PinMenuAfterChange(afterChange)) }
    // The share text uses the title, falling back to the type name and then "A pin", followed by a
    // link ending in the pin id.
    items += "Share" to ShareTextAction(this, pin.title.ifBlank { Pin.NAMES[pin.type] ?: "A pin" } + " · https://links.example/pin/" + pin.id)
    val saved = Session.savedPins().contains(pin.id)
    // Saving is kept on this phone through Session and simply flips the current state.
    items += (if (saved) "Remove from saved" else "Save on this phone") to {
        Session.setPinSaved(pin.id, !saved)
        toast(if (saved) "Removed from saved" else "Saved")
    }
    val author = pin.author
    // Muting is offered only for another person's pin; it runs afterChange so the screen can
    // repaint.
    if (author != null && !mineAuthor) {
        val muted = author.id in Session.mutedAuthors()
        items += (if (muted) "Unmute ${author.displayName}" else "Mute ${author.displayName}") to {
            Session.setAuthorMuted(author.id, !muted)
            toast(if (muted) "Unmuted ${author.displayName}" else "Muted ${author.displayName} on this phone")
            afterChange()
        }
    }
    // Report is offered only for pins the user did not write.
    if (!mineAuthor) items += "Report" to { reportSheet(this, "pin", pin.id) }
    menuSheet(Pin.NAMES[pin.type] ?: "Pin", items, setOf("Report"))
}

internal fun MainActivity.editPinSheet(pin: Pin, after: () -> Unit) {
    val c = col()
    c.addView(txt("Edit", 17f, K.INK, 800))
    val title = field("Title", pin.title)
    val body = field("Say more", pin.body, true)
    c.addTop(flabel("Title"), 12f); c.addView(title)
    c.addTop(flabel("Say more"), 10f); c.addView(body)
    // Only game nights get a sync list field, prefilled one item per line by ItemsTextMapper.
    val items = if (pin.type != "gamenight") null
        else field("one per line: name | link", pin.data.a("items").objs().joinToString("\n", transform = ItemsTextMapper), true)
    if (items != null) { c.addTop(flabel("Sync list"), 10f); c.addView(items) }
    // Filled with the sheet's dismiss function once the sheet is built at the end; the Save
    // handler reads it only when tapped.
    val dismissRef = Ref.ObjectRef<(() -> Unit)?>()
    c.addView(ctaBtn("Save", "red") {
        // Trimmed title and body are always sent, even if unchanged.
        val payload = JSONObject().put("title", title.text.toString().trim()).put("body", body.text.toString().trim())
        // Blank lines are dropped; each line splits at the first " | " into name and url, and a
        // line without the separator gets a name only: "Lobby A | room-7" gives name "Lobby A",
        // url "room-7".
        if (items != null) payload.put("data", JSONObject().put("items", JSONArray(items.text.toString().lines().filter { it.isNotBlank() }.map { l ->
            JSONObject().put("name", l.substringBefore(" | ").trim()).apply { if (" | " in l) put("url", l.substringAfter(" | ").trim()) }
        })))
        Api.request("PATCH", "/pins/${pin.id}", payload, SaveResultHandler(this, dismissRef, after))
    }, LL(MATCH, WRAP).apply { topMargin = dp(14f) })
    dismissRef.element = sheet(c)
}
