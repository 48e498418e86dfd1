/*
 * Builds the Home, Search, Browse, hub-preview and join-with-code screens, plus the ask-to-join
 * sheet, and the hub rows and tiles they share. The Home screen creates empty lane containers and
 * hands them to boardsScreenPaintHomeLanes. That function runs once at build time, again on every
 * poll through screenPollHook, and again on pull-to-refresh. Every run refills the same containers
 * and shares one fingerprint holder, so the online strip keeps its state across repaints. The
 * squad-invite Accept and Decline handlers receive those same containers and that holder. The
 * Browse screen stores its loader in a shared reference, so its genre chips and its search watcher
 * can both start a reload.
 */
package com.mibevan.board

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Home tab: squad invites, online now, your hubs, "Add a hub", hub tools, coming up. */
internal fun boardsScreen(activity: MainActivity): View {
    activity.chromeTabs()
    val scroll = ScrollView(activity)
    val c = col(activity).apply { setPadding(activity.dp(16f), activity.dp(14f), activity.dp(16f), activity.dp(22f)) }
    scroll.addView(c)
    // The invites container is added before "Online now" so any squad invites sit at the top; it
    // stays empty until the first repaint fills it.
    val invitesBox = col(activity)
    c.addView(invitesBox)
    c.addView(activity.sectionTitle("Online now"))
    val onlineStrip = row(activity)
    c.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(onlineStrip) },
        LL(MATCH, WRAP).apply { topMargin = activity.dp(8f); bottomMargin = activity.dp(14f) })
    c.addView(activity.sectionTitle("Your hubs"))
    val listBox = col(activity).apply { setPadding(0, activity.dp(8f), 0, 0) }
    c.addView(listBox)
    c.addView(col(activity).apply {
        background = activity.pressCard()
        setPadding(activity.dp(14f), activity.dp(12f), activity.dp(14f), activity.dp(12f))
        addView(activity.txt("+ Add a hub", 14f, K.INK, 800))
        addView(activity.txt("Browse public hubs or join with a code", 12f, K.MUT, 400))
        isClickable = true; pressable()
        setOnClickListener { activity.push(entryChooserScreen(activity), BoardsNewTileTab(activity)) }
    }, LL(MATCH, WRAP).apply { bottomMargin = activity.dp(14f) })
    // Tool rows appear only while a current hub is set, and they are built once here rather than
    // on each repaint.
    activity.board?.let { b -> c.addView(hubTools(activity, b)) }
    val upcomingBox = col(activity)
    c.addView(upcomingBox)
    // Holds the last online-list fingerprint across repaints. It starts as "", which is also the
    // fingerprint of an empty list, so the first paint relies on the childCount check in
    // boardsScreenPaintHomeLanes.
    val onlineFp = Ref.ObjectRef<String>().apply { element = "" }
    // Fills the lanes right away; the poll hook and pull-to-refresh below repeat the same call
    // with the same containers and holder.
    boardsScreenPaintHomeLanes(invitesBox, activity, activity, onlineFp, onlineStrip, listBox, upcomingBox)
    // Assigning the hook replaces whatever poll hook was set before.
    activity.screenPollHook = { boardsScreenPaintHomeLanes(invitesBox, activity, activity, onlineFp, onlineStrip, listBox, upcomingBox) }
    // On pull-to-refresh the lanes are repainted, and done is handed to BoardsScreenRevalidate
    // instead of being called here.
    return activity.pullWrap(scroll) { done ->
        boardsScreenPaintHomeLanes(invitesBox, activity, activity, onlineFp, onlineStrip, listBox, upcomingBox)
        BoardsScreenRevalidate(activity, done).invoke()
    }
}

/** The current hub's tool rows, shown by the caller's role. */
private fun hubTools(activity: MainActivity, b: Board): View {
    // Owners and officers count as officers, but Roles needs "owner" itself. An owner sees 9 rows,
    // an officer 8 (all but Roles), and any other role 4: settings, members, standings, and leave
    // or delete.
    val officer = b.role == "owner" || b.role == "officer"
    val box = col(activity).apply { setPadding(0, 0, 0, activity.dp(14f)) }
    box.addView(activity.sectionTitle(b.name))
    // Each Triple holds the label, whether the caller's role may see the row, and the action that
    // pushes its screen.
    val rows = listOf<Triple<String, Boolean, () -> Unit>>(
        Triple("Hub settings", true) { activity.push(activity.boardSettingsScreen(b), HubSettingsBack(activity)) },
        Triple("Members", true) { activity.push(activity.membersScreen(b), HubMembersBack(activity)) },
        Triple("Invites", officer) { activity.push(activity.invitesScreen(b), HubInvitesBack(activity)) },
        Triple("Roles", b.role == "owner") { activity.push(activity.rolesScreen(b), HubRolesBack(activity)) },
        Triple("Join requests", officer) { activity.push(activity.applicationsScreen(b), JoinRequestsBack(activity)) },
        Triple("Mod log", officer) { activity.push(activity.modLogScreen(b), ModLogBack(activity)) },
        Triple("Standings", true) { activity.push(activity.standingsScreen(b), StandingsBack(activity)) },
        Triple("Hub stats", officer) { activity.push(activity.hubStatsScreen(b), HubStatsBack(activity)) },
        Triple("Leave or delete", true) { activity.push(activity.leaveDeleteScreen(b), LeaveDeleteBack(activity)) },
    ).filter { it.second }
    // A hairline goes before every row except the first, so n visible rows get n-1 separators.
    rows.forEachIndexed { i, (label, _, open) ->
        if (i > 0) box.addView(activity.hairline())
        box.addView(row(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(activity.dp(2f), activity.dp(12f), activity.dp(2f), activity.dp(12f))
            addView(activity.txt(label, 15f, K.INK, 700), LL(0, WRAP, 1f))
            addView(ImageView(activity).apply { setImageResource(R.drawable.ic_chevron_right); setColorFilter(K.MUT) }, LL(activity.dp(16f), activity.dp(16f)))
            isClickable = true
            setOnClickListener { open() }
        })
    }
    return box
}

/** Repaints the Home lanes (invites, online strip, hub list, coming up). */
internal fun boardsScreenPaintHomeLanes(
    invitesBox: LinearLayout,
    activity: MainActivity,
    ctx: MainActivity,
    onlineFp: Ref.ObjectRef<String>,
    onlineStrip: LinearLayout,
    listBox: LinearLayout,
    upcomingBox: LinearLayout,
) {
    invitesBox.removeAllViews()
    // A squad counts as invited when stateOf returns "invited" for the signed-in user's id. If no
    // user is set, "" is passed instead.
    val invited = activity.squads.filter { it.stateOf(activity.me?.id ?: "") == "invited" }
    // The "Squad invites" header is added only when at least one invite exists, so the lane takes
    // no space otherwise.
    if (invited.isNotEmpty()) invitesBox.addView(ctx.sectionTitle("Squad invites"))
    for (squad in invited) {
        invitesBox.addView(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ctx.pressCard()
            setPadding(ctx.dp(12f), ctx.dp(10f), ctx.dp(12f), ctx.dp(10f))
            addView(col(ctx).apply {
                addView(ctx.txt(squad.name, 15f, K.INK, 700))
                addView(ctx.txt(plural(squad.members.size, "member"), 12f, K.MUT, 400))
            }, LL(0, WRAP, 1f))
            addView(ctx.btn("Accept", "default", true).apply {
                // The click object receives the squad and every lane container, so accepting can
                // hand them on to acceptSquadInvite.
                setOnClickListener(SquadInviteAcceptClick(squad, activity, invitesBox, ctx, onlineFp, onlineStrip, listBox, upcomingBox))
            })
            addView(ctx.btn("Decline", "white", true).apply {
                setOnClickListener(SquadInviteDeclineClick(squad, activity, invitesBox, ctx, onlineFp, onlineStrip, listBox, upcomingBox))
            }, LL(WRAP, WRAP).apply { marginStart = ctx.dp(6f) })
        }, LL(MATCH, WRAP).apply { topMargin = ctx.dp(8f); bottomMargin = ctx.dp(6f) })
    }
    // The hub list is rebuilt at once from the local boards list, before and independent of the
    // /home request below.
    listBox.removeAllViews()
    activity.boards.forEach { listBox.addView(ctx.boardRow(it)) }
    if (activity.boards.isEmpty()) listBox.addView(ctx.txt("You are not in a hub yet.", 12.5f, K.MUT, 400))
    // If the /home request fails or returns nothing, the callback returns early and leaves the
    // online strip and the Coming up lane as they were.
    Api.request("GET", "/home", null) { res, err ->
        if (err != null || res == null) return@request
        val users = res.a("online").objs().map { User(it) }
        // The fingerprint joins each user's PaintHomeLanesFingerprint text with "|". Comparing it
        // to the last one lets a poll skip rebuilding avatars when nothing changed.
        val fp = users.joinToString("|", transform = PaintHomeLanesFingerprint)
        // The strip is rebuilt when the fingerprint differs or when the strip has no children. On
        // the first run with nobody online, the fingerprint "" equals the initial value, but the
        // empty strip still forces a paint of "Nobody is on right now."
        if (fp != onlineFp.element || onlineStrip.childCount == 0) {
            onlineFp.element = fp
            onlineStrip.removeAllViews()
            for (u in users) onlineStrip.addView(col(ctx).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(ctx.avatar(u, 44f, presenceDot = u.presenceDotKey()))
                // Only the first word of the display name is shown, taken up to its first space.
                addView(ellipsizeOneLine(ctx.txt(u.displayName.substringBefore(" "), 11.5f, K.INK, 600)).apply { gravity = Gravity.CENTER })
                isClickable = true
                setOnClickListener { activity.push(profileScreen(activity, u.id), PaintHomeLanesBoardsTab(activity)) }
            }, LL(ctx.dp(64f), WRAP))
            if (users.isEmpty()) onlineStrip.addView(ctx.txt("Nobody is on right now.", 12.5f, K.MUT, 400))
        }
        // Unlike the online strip, Coming up is cleared and rebuilt on every successful response.
        upcomingBox.removeAllViews()
        val pins = res.a("upcoming").objs().map { Pin(it) }
        if (pins.isNotEmpty()) upcomingBox.addView(ctx.sectionTitle("Coming up"))
        for (pin in pins) {
            // The hub name comes from the local boards list; a pin whose hub is not in that list
            // gets "".
            val hub = activity.boards.firstOrNull { it.id == pin.boardId }?.name ?: ""
            upcomingBox.addView(col(ctx).apply {
                background = ctx.pressCard()
                setPadding(ctx.dp(12f), ctx.dp(10f), ctx.dp(12f), ctx.dp(10f))
                // The pin's type is looked up in Pin.NAMES, with "PIN" used when it has no entry.
                addView(ctx.txt(Pin.NAMES[pin.type] ?: "PIN", 10.5f, K.RED, 800, 0.12f))
                addView(ctx.txt(pin.title, 14.5f, K.INK, 700))
                // starts_at is read as epoch milliseconds and formatted with K.dayTime after the
                // hub name.
                addView(ctx.txt("$hub · " + K.dayTime(pin.data.epochMs("starts_at")), 12f, K.MUT, 400))
                isClickable = true
                val open = PaintHomeLanesRowPush(activity, pin)
                setOnClickListener { open() }
            }, LL(MATCH, WRAP).apply { topMargin = ctx.dp(8f) })
        }
    }
}

/** Accept on a squad-invite card. */
internal fun acceptSquadInvite(
    squad: Squad,
    activity: MainActivity,
    invitesBox: LinearLayout,
    ctx: MainActivity,
    onlineFp: Ref.ObjectRef<String>,
    onlineStrip: LinearLayout,
    listBox: LinearLayout,
    upcomingBox: LinearLayout,
    view: View,
) {
    // Posts an empty JSON body. The handler gets the same lane containers and fingerprint holder
    // that were used to paint the Home screen.
    Api.request("POST", "/squads/${squad.id}/accept", JSONObject(),
        PaintHomeLanesAcceptHandler(activity, invitesBox, ctx, onlineFp, onlineStrip, listBox, upcomingBox))
}

/** Decline on a squad-invite card. */
internal fun declineSquadInvite(
    squad: Squad,
    activity: MainActivity,
    invitesBox: LinearLayout,
    ctx: MainActivity,
    onlineFp: Ref.ObjectRef<String>,
    onlineStrip: LinearLayout,
    listBox: LinearLayout,
    upcomingBox: LinearLayout,
    view: View,
) {
    // Mirrors acceptSquadInvite but posts to the decline path.
    Api.request("POST", "/squads/${squad.id}/decline", JSONObject(),
        PaintHomeLanesDeclineHandler(activity, invitesBox, ctx, onlineFp, onlineStrip, listBox, upcomingBox))
}

/** Search tab: hubs, people and pins. */
internal fun findScreen(activity: MainActivity): View {
    activity.chromeTabs()
    val scroll = ScrollView(activity)
    val c = col(activity).apply { setPadding(activity.dp(16f), activity.dp(14f), activity.dp(16f), activity.dp(22f)) }
    scroll.addView(c)
    // searchBarField returns the bar view and its text field as a pair.
    val (bar, f) = activity.searchBarField("Search hubs, people, pins")
    c.addView(bar)
    val results = col(activity)
    c.addView(results, LL(MATCH, WRAP).apply { topMargin = activity.dp(12f) })
    // Re-adds the hint text. It runs at first build and again whenever the query becomes blank.
    fun hint() = results.addView(activity.txt("Find hubs, people and pins.", 12.5f, K.MUT, 400))
    hint()
    // Holds the most recently scheduled search, so each new keystroke can cancel it.
    var pending: Runnable? = null
    f.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Cancels the earlier search before scheduling a new one. Typing "abc" within 350 ms
            // sends one request, for "abc", rather than three.
            pending?.let { mainHandler.removeCallbacks(it) }
            pending = Runnable {
                // The text is read when the Runnable runs, not when it was scheduled, so the
                // search uses the latest input.
                val q = f.text.toString().trim()
                // A blank query clears the results and shows the hint again without any request.
                if (q.isBlank()) { results.removeAllViews(); hint() }
                else Api.request("GET", "/search?q=" + URLEncoder.encode(q, "UTF-8"), null, SearchResultsHandler(results, activity, activity, q))
            }
            // Searches run only after 350 ms without further edits.
            mainHandler.postDelayed(pending!!, 350)
        }
    })
    return scroll
}

/** Square hub tile: the hub colour and initial, its photo on top when there is one. */
private fun MainActivity.hubTile(b: Board, sizeDp: Float): View = FrameLayout(this).apply {
    // The tile colour is the hub's iconColor passed through parseColorSafe, with K.RED given as
    // the fallback.
    background = GradientDrawable().apply { setColor(parseColorSafe(b.iconColor, K.RED)) }
    // The initial's text size is 0.425 × sizeDp, so 17 for a 40 tile and 27.2 for a 64 tile. The
    // text colour switches only when iconColor equals "#FFFFFF", compared case-insensitively.
    addView(txt(b.name.take(1).uppercase(), sizeDp * 0.425f, if (b.iconColor.equals("#FFFFFF", true)) K.INK else Color.WHITE, 800).apply { gravity = Gravity.CENTER },
        FrameLayout.LayoutParams(MATCH, MATCH))
    // The banner is added after the initial and also fills the frame, so once it loads it covers
    // the letter.
    if (b.bannerUrl.isNotBlank()) addView(ImageView(this@hubTile).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP; Img.load(this, b.bannerUrl)
    }, FrameLayout.LayoutParams(MATCH, MATCH))
}

/** The hub row's chrome: tile, name and [meta]; callers add the end and the click. */
private fun MainActivity.hubRow(b: Board, meta: String): LinearLayout = row(this).apply {
    gravity = Gravity.CENTER_VERTICAL
    background = machineCard(raised = true)
    setPadding(dp(11f), dp(9f), dp(11f), dp(9f))
    // The row sets its own layout params with a bottom margin, which boardRow relies on when
    // listBox adds it without params.
    layoutParams = LL(MATCH, WRAP).apply { bottomMargin = dp(7f) }
    addView(hubTile(b, 40f), LL(dp(40f), dp(40f)).apply { marginEnd = dp(10f) })
    addView(col(this@hubRow).apply {
        addView(ellipsizeOneLine(txt(b.name, 13.5f, K.INK, 700)))
        addView(txt(meta, 11.5f, K.MUT, 400))
    }, LL(0, WRAP, 1f))
    // The row is made clickable here, but each caller supplies the click listener.
    isClickable = true
}

/** One of your hubs; a tap switches to it. */
internal fun MainActivity.boardRow(b: Board): View {
    // Parts that don't apply drop out. An officer hub with 3 online and no live room reads
    // "OFFICER", the member-count text, then "3 online", joined by " · ".
    val meta = listOfNotNull(
        b.role.uppercase().takeIf { b.role == "owner" || b.role == "officer" },
        plural(b.memberCount, "member"),
        "${b.onlineCount} online".takeIf { b.onlineCount > 0 },
        "Room live".takeIf { b.roomNow > 0 },
    ).joinToString(" · ")
    return hubRow(b, meta).apply {
        // The check mark appears only on the row whose id matches the current hub.
        if (b.id == board?.id) addView(ImageView(this@boardRow).apply { setImageResource(R.drawable.ic_check); setColorFilter(K.INK) }, LL(dp(18f), dp(18f)))
        setOnClickListener { switchBoard(b) }
    }
}

/** A public hub row with Join / Ask (or JOINED). */
internal fun MainActivity.publicHubRow(
    j: JSONObject,
    joined: Boolean,
    onOpen: (JSONObject) -> Unit,
    onJoin: (JSONObject) -> Unit,
): View {
    val b = Board(j)
    val meta = listOfNotNull(
        plural(b.memberCount, "member"),
        "${b.onlineCount} online".takeIf { b.onlineCount > 0 },
        (b.games.firstOrNull() ?: b.genre).takeIf { it.isNotBlank() },
    ).joinToString(" · ")
    return hubRow(b, meta).apply {
        // Joined hubs show a JOINED label instead of a button. Otherwise the button reads Ask for
        // approval-mode hubs and Join for the rest, and only the button calls onJoin while the row
        // itself calls onOpen.
        addView(if (joined) txt("JOINED", 10f, K.MUT, 800)
            else btn(if (b.joinMode == "approval") "Ask" else "Join", "default", true).apply { setOnClickListener { onJoin(j) } })
        setOnClickListener { onOpen(j) }
    }
}

internal fun MainActivity.actOpenPublicHub(j: JSONObject) {
    SearchOpenPreview(this).invoke(j)
}

internal fun MainActivity.actJoinPublicHub(j: JSONObject) {
    // Approval-mode hubs open the request sheet; every other join mode goes straight to
    // SearchJoinPublic.
    if (j.s("join_mode") == "approval") requestJoinSheet(j) else SearchJoinPublic(this).invoke(j)
}

/** Read-only preview of a public hub with Join / Ask / Open. */
internal fun MainActivity.hubPreviewScreen(j: JSONObject): View {
    val b = Board(j)
    chromeSub(b.name.ifBlank { "Hub" })
    val scroll = ScrollView(this)
    val root = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(22f)) }
    scroll.addView(root)
    val card = col().apply { background = pressCard(); setPadding(dp(15f), dp(14f), dp(15f), dp(15f)) }
    card.addView(hubTile(b, 64f), LL(dp(64f), dp(64f)))
    card.addView(txt(b.name, 19f, K.INK, 800), LL(MATCH, WRAP).apply { topMargin = dp(10f) })
    fun line(s: String, size: Float, weight: Int = 400) = card.addView(txt(s, size, K.MUT, weight), LL(MATCH, WRAP).apply { topMargin = dp(6f) })
    if (b.description.isNotBlank()) line(b.description, 13.5f)
    if (b.rules.isNotBlank()) line("Rules: ${b.rules}", 13f)
    // Empty games or platforms lists join to "", which the filter drops along with a blank genre.
    val play = listOfNotNull(b.games.joinToString(", "), b.platforms.joinToString(", "), b.genre).filter { it.isNotBlank() }
    if (play.isNotEmpty()) line(play.joinToString(" · "), 12.5f)
    line(plural(b.memberCount, "member") + (if (b.onlineCount > 0) " · ${b.onlineCount} online" else ""), 12.5f)
    line(if (b.joinMode == "approval") "Joins by request" else "Open to join", 12.5f, 600)
    root.addView(card)
    // Membership is checked against the local boards list by id. Members get "Open hub", approval
    // hubs get "Ask to join", and the rest get a direct join-public POST.
    val mine = boards.firstOrNull { it.id == b.id }
    root.addView(when {
        mine != null -> ctaBtn("Open hub", "black") { switchBoard(mine) }
        b.joinMode == "approval" -> ctaBtn("Ask to join", "black") { requestJoinSheet(j) }
        else -> ctaBtn("Join hub", "red") { Api.request("POST", "/boards/${b.id}/join-public", JSONObject(), HubPreviewJoinResult(this, b.id)) }
    }, LL(MATCH, WRAP).apply { topMargin = dp(16f) })
    return scroll
}

/** Browse public hubs: search field, genre chips, list. */
internal fun MainActivity.browseHubsScreen(): View {
    chromeSub("Browse hubs")
    val scroll = ScrollView(this)
    val c = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(22f)) }
    scroll.addView(c)
    val (bar, searchF) = searchBarField("Search public hubs")
    c.addView(bar)
    val chipSlot = row()
    c.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chipSlot) },
        LL(MATCH, WRAP).apply { topMargin = dp(10f); bottomMargin = dp(10f) })
    val listBox = col()
    c.addView(listBox)
    // Pending-search holder for BrowseHubsSearchWatcher.
    val timer = Ref.ObjectRef<Runnable?>()
    // Null means the "All" chip is selected; otherwise it holds the chosen genre.
    val chipFilter = Ref.ObjectRef<String?>()
    val loadBrowseRef = Ref.ObjectRef<(() -> Unit)?>()
    // The loader passes its own reference into browseHubsScreenLoadBrowse, so the chips built
    // there can start the next load.
    loadBrowseRef.element = { browseHubsScreenLoadBrowse(searchF, listBox, this, chipFilter, chipSlot, loadBrowseRef, this) }
    searchF.addTextChangedListener(BrowseHubsSearchWatcher(timer, searchF, listBox, this, chipFilter, chipSlot, loadBrowseRef, this))
    // The first load runs with an empty query and no genre, so it requests plain /browse.
    loadBrowseRef.element?.invoke()
    return scroll
}

internal fun browseHubsScreenLoadBrowse(
    searchF: EditText,
    listBox: LinearLayout,
    ctx: MainActivity,
    chipFilter: Ref.ObjectRef<String?>,
    chipSlot: LinearLayout,
    loadBrowseRef: Ref.ObjectRef<(() -> Unit)?>,
    activity: MainActivity,
) {
    // The chips are rebuilt on every load so their highlight always matches chipFilter.
    chipSlot.removeAllViews()
    for (g in listOf("All") + GENRES) {
        // "All" is on when no genre is set; any other chip is on when it equals the stored genre.
        val on = if (g == "All") chipFilter.element == null else chipFilter.element == g
        chipSlot.addView(ctx.txt(g, 12.5f, if (on) Color.WHITE else K.MUT, 700).apply {
            background = pillBg(if (on) K.INK else Color.WHITE, K.INK, ctx)
            setPadding(ctx.dp(12f), ctx.dp(7f), ctx.dp(12f), ctx.dp(7f))
            // Tapping "All" or the chip that is already on clears the filter; tapping any other
            // chip selects its genre. Either way the list reloads.
            setOnClickListener { chipFilter.element = if (g == "All" || on) null else g; loadBrowseRef.element?.invoke() }
        }, LL(WRAP, WRAP).apply { marginEnd = ctx.dp(6f) })
    }
    val q = searchF.text.toString().trim()
    // Blank parts are left out and both values are URL-encoded. A query of "co op" with no genre
    // gives "/browse?q=co+op".
    val params = listOfNotNull(q.takeIf { it.isNotBlank() }?.let { "q=" + URLEncoder.encode(it, "UTF-8") },
        chipFilter.element?.let { "genre=" + URLEncoder.encode(it, "UTF-8") })
    Api.request("GET", "/browse" + (if (params.isEmpty()) "" else "?" + params.joinToString("&")), null) { res, err ->
        listBox.removeAllViews()
        if (err != null || res == null) { listBox.addView(ctx.txt("Hubs didn't load.", 12.5f, K.MUT, 400)); return@request }
        val hubs = res.a("boards").objs()
        if (hubs.isEmpty()) listBox.addView(ctx.emptyStateKind("search", "No public hubs.", "Nothing matches that yet. Try another word or genre."))
        hubs.forEach { bj ->
            listBox.addView(activity.publicHubRow(bj, activity.boards.any { it.id == bj.s("id") }, { activity.actOpenPublicHub(it) }, { activity.actJoinPublicHub(it) }))
        }
    }
}

/** Join with an invite code or link. */
internal fun MainActivity.joinCodeScreen(): View {
    chromeSub("Join with a code", JoinCodeScreenTabBoards(this))
    val scroll = ScrollView(this)
    val c = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(22f)) }
    scroll.addView(c)
    c.addView(txt("Paste an invite code or link.", 14.5f, K.MUT, 400))
    val codeF = field("Invite code or link")
    c.addView(codeF, LL(MATCH, WRAP).apply { topMargin = dp(12f) })
    val previewBox = col()
    c.addView(ctaBtn("Look it up", "black") {
        val raw = codeF.text.toString().trim()
        // A blank entry does nothing, so no request is sent.
        if (raw.isNotBlank()) {
            // A pasted link carries the code after its last "/join/".
            val code = raw.substringAfterLast("/join/")
            // The preview result is drawn into previewBox, which is added below the button.
            Api.request("GET", "/invites/preview?code=" + URLEncoder.encode(code, "UTF-8"), null, JoinCodePreviewResult(previewBox, this, code, this))
        }
    }, LL(MATCH, WRAP).apply { topMargin = dp(12f) })
    c.addView(previewBox, LL(MATCH, WRAP).apply { topMargin = dp(14f) })
    return scroll
}

/** Sheet to ask to join a by-request hub. */
internal fun MainActivity.requestJoinSheet(j: JSONObject) {
    val c = col()
    c.addView(txt("Ask to join ${j.s("name")}", 17f, K.INK, 800))
    c.addView(txt("The officers see your note and decide.", 12.5f, K.MUT, 400), LL(MATCH, WRAP).apply { topMargin = dp(4f) })
    val msgF = field("Say hello (optional)", "", true)
    c.addView(msgF, LL(MATCH, WRAP).apply { topMargin = dp(12f) })
    // The send button is built before the sheet exists, so its callback reads the dismiss action
    // from this holder, which is filled once sheet(c) returns.
    val dismissRef = Ref.ObjectRef<(() -> Unit)?>()
    c.addView(ctaBtn("Send request", "red") {
        // The note is sent trimmed, and it may be empty.
        Api.request("POST", "/boards/${j.s("id")}/applications", JSONObject().put("message", msgF.text.toString().trim()), RequestJoinSheetSendCallback(dismissRef, this))
    }, LL(MATCH, WRAP).apply { topMargin = dp(12f) })
    dismissRef.element = sheet(c)
}
