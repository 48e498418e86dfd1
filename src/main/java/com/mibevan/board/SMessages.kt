/*
 * Builds the messaging screens: the Messages tab with squad and direct-thread lists, a single
 * thread view with a send row, the new-message friend picker, the People screen for friend
 * requests and search, and the Alerts list. Each screen fetches its data with Api.request and
 * rebuilds its views inside the response callback. The list screens join the fetched items into a
 * signature string and skip the rebuild when it matches the last one drawn. Screens assign
 * screenWsHook and screenPollHook on the activity so socket events and polling re-run their
 * loaders, and pullWrap's callback reloads and then runs the done callback it is given. State that
 * several closures and top-level helpers must update together lives in Ref boxes.
 */
package com.mibevan.board

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Only afterTextChanged calls f, so f runs once per edit and sees the text after the change; the
 * other two callbacks are left empty.
 */
private fun EditText.onText(f: () -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) { f() }
})

/**
 * Shared screen column with 16dp sides, 14dp top and a deeper 22dp bottom pad.
 */
private fun MainActivity.padded(): LinearLayout = col(this).apply { setPadding(dp(16f), dp(14f), dp(16f), dp(22f)) }

/**
 * Inline action button: btn with its third argument true, and a click listener that runs f.
 */
private fun MainActivity.small(label: String, style: String, f: () -> Unit) = btn(label, style, true).apply { setOnClickListener { f() } }

/** Messages tab: my squads, my direct conversations, "New message". */
internal fun messagesScreen(a: MainActivity): View {
    // Tab chrome is set before the content is built; thread, people and profile screens use
    // chromeSub instead.
    a.chromeTabs()
    val c = a.padded()
    val scroll = ScrollView(a).apply { addView(c) }
    c.addView(a.btn("New message", "default", false).apply { setOnClickListener { NewMessagePushCallback(a).invoke() } },
        LL(MATCH, WRAP).apply { bottomMargin = a.dp(16f) })
    c.addView(a.sectionTitle("Squads"))
    val squadBox = col(a).apply { setPadding(0, a.dp(8f), 0, a.dp(14f)) }
    c.addView(squadBox)
    c.addView(a.sectionTitle("Direct"))
    val threadBox = col(a).apply { setPadding(0, a.dp(8f), 0, 0) }
    c.addView(threadBox)
    // The squad signature is boxed so paintMessageSquads, called from the open, poll and pull
    // callbacks, reads and updates the same value across all three.
    val squadsSig = Ref.ObjectRef<String>().apply { element = "" }
    MessagesSquadsRepaintOnOpen(a, squadsSig, squadBox, a).invoke()
    // A plain captured var is enough here because only loadThreads reads and writes it.
    var threadsSig = ""
    fun loadThreads(onDone: (() -> Unit)?) {
        Api.request("GET", "/dms", null) { res, err ->
            onDone?.invoke()
            if (err != null || res == null) return@request
            val threads = res.a("threads").objs()
            // ThreadSignature turns each thread into a string and the parts are joined with "|".
            // An equal signature with rows already present means nothing changed. An empty thread
            // list still draws its empty state the first time, because the box has no children
            // yet.
            val sig = threads.joinToString("|", transform = ThreadSignature)
            if (sig == threadsSig && threadBox.childCount > 0) return@request
            threadsSig = sig
            threadBox.removeAllViews()
            if (threads.isEmpty()) threadBox.addView(a.emptyStateKind("messages", "No messages yet.", "Start one with New message."))
            for (t in threads) {
                // Each thread carries the other user, its last message and an unread count.
                val u = User(t.o("user")); val last = t.o("last"); val unread = t.i("unread")
                threadBox.addView(row(a).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, a.dp(10f), 0, a.dp(10f))
                    addView(a.avatar(u, 40f, presenceDot = u.presenceDotKey()))
                    addView(col(a).apply {
                        addView(ellipsizeOneLine(a.txt(u.displayName, 15f, K.INK, 700)))
                        // The preview gets a "You: " prefix when the last message's from_id is my
                        // own id.
                        addView(ellipsizeOneLine(a.txt((if (last.s("from_id") == a.me?.id) "You: " else "") + last.s("body"), 12.5f, K.MUT, 400)))
                    }, LL(0, WRAP, 1f).apply { marginStart = a.dp(12f); marginEnd = a.dp(8f) })
                    addView(col(a).apply {
                        gravity = Gravity.END
                        addView(a.txt(K.relTime(last.l("created_at")), 10.5f, K.FAINT, 700), LL(WRAP, WRAP))
                        // The red count badge is drawn only for a positive unread count.
                        if (unread > 0) addView(a.txt(unread.toString(), 11f, Color.WHITE, 800).apply {
                            background = pillBg(K.RED, K.RED, a); setPadding(a.dp(6f), a.dp(2f), a.dp(6f), a.dp(2f))
                        }, LL(WRAP, WRAP).apply { topMargin = a.dp(4f) })
                    }, LL(WRAP, WRAP))
                    isClickable = true
                    setOnClickListener { a.push(dmThreadScreen(a, "dm", u.id, u.displayName), OpenMessagesTabLoad(a)) }
                })
            }
        }
    }
    loadThreads(null)
    // Socket events reload only the direct threads, and only for type "dm"; squad rows refresh on
    // poll and pull.
    a.screenWsHook = { if (it.s("t") == "dm") loadThreads(null) }
    // Polling reloads the threads and the boards. The squad rows repaint through the callback
    // handed to loadBoards.
    a.screenPollHook = { loadThreads(null); a.loadBoards(MessagesSquadsRepaintOnPoll(a, squadsSig, squadBox, a)) }
    // On pull, MessagesDoneCallback(done) is invoked when the thread request answers. The boards
    // reload runs at the same time.
    return a.pullWrap(scroll) { done -> loadThreads(MessagesDoneCallback(done)); a.loadBoards(MessagesSquadsRepaintOnPull(a, squadsSig, squadBox, a)) }
}

/** Repaints the squad rows of the Messages tab when their signature changed. */
internal fun paintMessageSquads(activity: MainActivity, squadsSig: Ref.ObjectRef<String>, squadBox: LinearLayout, ctx: MainActivity) {
    val list = activity.squads.filter { it.stateOf(activity.me?.id ?: "") != "invited" }
    val sig = list.joinToString("|", transform = SquadSignature)
    // Same guard as the thread list: matching signature and a non-empty box leave the rows as they
    // are.
    if (sig == squadsSig.element && squadBox.childCount > 0) return
    squadsSig.element = sig
    squadBox.removeAllViews()
    if (list.isEmpty()) squadBox.addView(ctx.txt("No squads yet. Squads you are in show here.", 12.5f, K.MUT, 400))
    for (s in list) squadBox.addView(col(ctx).apply {
        background = ctx.pressCard()
        setPadding(ctx.dp(12f), ctx.dp(10f), ctx.dp(12f), ctx.dp(10f))
        addView(ctx.txt(s.name, 14f, K.INK, 700))
        // Member names go through FirstNameFormatter, are joined with commas and are cut to one
        // line.
        addView(ellipsizeOneLine(ctx.txt(s.memberRows.joinToString(", ", transform = FirstNameFormatter), 12f, K.MUT, 400)))
        isClickable = true
        setOnClickListener { activity.push(squadScreen(activity, s), OpenMessagesTabPaint(activity)) }
    }, LL(MATCH, WRAP).apply { bottomMargin = ctx.dp(8f) })
}

/**
 * Builds a thread's messages path. Kind "squad" with id "s1" gives "/squads/s1/messages"; any
 * other kind, such as "dm" with "u1", gives "/dms/u1/messages".
 */
private fun threadBase(kind: String, id: String) = (if (kind == "squad") "/squads/" else "/dms/") + id + "/messages"

/** A thread: kind "dm" (id = the other user's id) or "squad" (id = the squad's id). */
internal fun dmThreadScreen(a: MainActivity, kind: String, id: String, title: String): View {
    a.chromeSub(title)
    val root = col(a)
    // Only squad threads get the Room button row.
    if (kind == "squad") root.addView(row(a).apply {
        gravity = Gravity.END
        setPadding(a.dp(16f), a.dp(8f), a.dp(16f), 0)
        addView(a.small("Room", "white") {
            // The squad's homeBoardId is tried first, then the current board's id; a toast shows
            // when neither exists.
            val hub = a.squads.firstOrNull { it.id == id }?.homeBoardId ?: a.board?.id
            if (hub == null) a.toast("No room on that hub yet")
            else Api.request("GET", "/boards/$hub/pins?type=booth", null, DmThreadOpenCallback(a))
        })
    })
    val messageBox = col(a).apply { setPadding(a.dp(16f), a.dp(12f), a.dp(16f), a.dp(12f)) }
    val scroll = ScrollView(a).apply { addView(messageBox) }
    // Ids of messages already drawn, so a reload appends only new ones.
    val renderedIds = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
    // A BooleanRef starts false: no placeholder text is in the box yet.
    val renderedPlaceholder = Ref.BooleanRef()
    // One loader closure over the shared state is reused by pull, socket, poll and the initial
    // load. The send callback receives the same boxes.
    val load = { dmThreadScreenLoad(kind, id, renderedIds, renderedPlaceholder, messageBox, a, scroll, a) }
    // Zero height with weight 1 makes the message scroll fill the space above the send row.
    root.addView(a.pullWrap(scroll) { done -> load(); DmWrappedCallback(done).invoke() }, LL(MATCH, 0, 1f))
    val input = a.field("Message")
    root.addView(row(a).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(a.dp(12f), a.dp(8f), a.dp(12f), a.dp(8f))
        addView(input, LL(0, WRAP, 1f))
        addView(a.small("Send", "red") {
            val text = input.text.toString().trim()
            // Whitespace-only input is trimmed to empty and sends nothing.
            if (text.isNotEmpty()) Api.request("POST", threadBase(kind, id), JSONObject().put("body", text),
                DmSendCallback(a, input, kind, id, renderedIds, renderedPlaceholder, messageBox, a, scroll))
        }, LL(WRAP, WRAP).apply { marginStart = a.dp(8f) })
    })
    load()
    // Direct threads reload on any "dm" event. Squad threads reload only on "squad.message"
    // carrying this squad's id.
    a.screenWsHook = { m ->
        if ((kind == "dm" && m.s("t") == "dm") || (kind == "squad" && m.s("t") == "squad.message" && m.s("squad_id") == id)) load()
    }
    a.screenPollHook = { load() }
    return root
}

/** Loads a thread's messages and appends the ones not drawn yet. */
internal fun dmThreadScreenLoad(
    kind: String,
    id: String,
    renderedIds: Ref.ObjectRef<List<String>>,
    renderedPlaceholder: Ref.BooleanRef,
    messageBox: LinearLayout,
    ctx: MainActivity,
    scroll: ScrollView,
    activity: MainActivity,
) {
    // A failed request leaves the drawn messages untouched.
    Api.request("GET", threadBase(kind, id), null) { res, err ->
        if (err != null || res == null) return@request
        val msgs = res.a("messages").objs()
        // With no messages, the placeholder is drawn once. renderedPlaceholder stops later empty
        // loads from redrawing it.
        if (msgs.isEmpty()) {
            if (!renderedPlaceholder.element) {
                messageBox.removeAllViews()
                messageBox.addView(ctx.txt("No messages yet. Say hi.", 12.5f, K.MUT, 400))
                renderedPlaceholder.element = true
            }
            return@request
        }
        // The first non-empty load clears the placeholder before messages are appended.
        if (renderedPlaceholder.element) { messageBox.removeAllViews(); renderedPlaceholder.element = false }
        var added = false
        for (m in msgs) {
            // Drawing is append-only. With renderedIds [a, b] and a response [a, b, c], only c
            // gets a new bubble.
            if (m.s("id") in renderedIds.element) continue
            added = true
            // Own messages sit at the end in an ink-filled bubble with white text. Others sit at
            // the start on a press card.
            val mine = m.s("from_id") == activity.me?.id
            messageBox.addView(col(ctx).apply {
                gravity = if (mine) Gravity.END else Gravity.START
                // The sender's name is shown above the bubble only in squad threads.
                if (kind == "squad") addView(ctx.txt(m.o("from").s("display_name"), 11f, K.MUT, 700))
                addView(ctx.txt(m.s("body"), 14.5f, if (mine) Color.WHITE else K.INK, 500).apply {
                    background = if (mine) pillBg(K.INK, K.INK, ctx) else ctx.pressCard()
                    setPadding(ctx.dp(12f), ctx.dp(8f), ctx.dp(12f), ctx.dp(8f))
                }, LL(WRAP, WRAP))
                addView(ctx.txt(K.clockTime(m.l("created_at")), 10.5f, K.FAINT, 600), LL(WRAP, WRAP))
            }, LL(MATCH, WRAP).apply { topMargin = ctx.dp(8f) })
        }
        // The whole id list of this response replaces the previous one, so it always mirrors the
        // last fetch.
        renderedIds.element = msgs.map { it.s("id") }
        // Posting delays the scroll until the new rows are laid out. It only scrolls when
        // something was added, so a reload with no changes keeps the reader's position.
        if (added) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
}

/** New message: pick a friend, write the first message. */
internal fun MainActivity.newMessageScreen(): View {
    chromeSub("New message")
    val c = padded()
    val input = field("To: name or @username")
    val container = col(this)
    val reply = field("Write a message", "", true)
    val send = btn("Send", "red", false)
    c.addView(input)
    c.addView(container, LL(MATCH, WRAP).apply { topMargin = dp(8f) })
    c.addView(reply, LL(MATCH, WRAP).apply { topMargin = dp(12f) })
    c.addView(send, LL(MATCH, WRAP).apply { topMargin = dp(12f) })
    // Friends are fetched once per screen. A failed fetch yields an empty list, and every query
    // then shows "No friends match.".
    Api.request("GET", "/friends", null) { res, _ ->
        val items = res?.a("friends")?.objs()?.map { User(it) } ?: emptyList()
        // The ref starts null, so the first paint always draws. Send sets it back to null so the
        // list replaces its error text.
        val sigRef = Ref.ObjectRef<String?>()
        val paint = {
            val q = input.text.toString().trim().removePrefix("@")
            val shown = items.filter { it.displayName.contains(q, true) || it.username.contains(q, true) }
            val sig = shown.joinToString(",") { it.id }
            if (sig != sigRef.element) {
                sigRef.element = sig
                container.removeAllViews()
                for (u in shown) container.addView(personRow(this, u, null).apply {
                    // Tapping a friend fills the field with "@" plus the username and moves focus
                    // to the message box.
                    setOnClickListener { input.setText("@" + u.username); reply.requestFocus() }
                })
                if (shown.isEmpty()) container.addView(txt("No friends match.", 12.5f, K.MUT, 400))
            }
        }
        input.onText(paint)
        paint()
        // Send gets its listener only after the friends response, so taps before that do nothing.
        send.setOnClickListener(NewMessageSendClick(input, this, items, sigRef, reply, container, this))
    }
    return ScrollView(this).apply { addView(c) }
}

/** Send on the new-message screen. */
internal fun sendNewMessage(
    input: EditText,
    activity: MainActivity,
    users: List<User>,
    sigRef: Ref.ObjectRef<String?>,
    reply: EditText,
    container: LinearLayout,
    ctx: MainActivity,
    v: View?,
) {
    val q = input.text.toString().trim().removePrefix("@")
    // A case-insensitive exact username wins. Otherwise a display name counts only if exactly one
    // friend has it: two friends called "Sam" and the query "Sam" give null.
    val to = users.firstOrNull { it.username.equals(q, true) } ?: users.filter { it.displayName.equals(q, true) }.singleOrNull()
    if (to == null) {
        container.removeAllViews()
        container.addView(ctx.txt("Pick a friend from the list.", 12.5f, K.RED, 600))
        // Clearing the signature makes the next keystroke redraw the list over this error.
        sigRef.element = null
        return
    }
    val body = reply.text.toString().trim()
    if (body.isEmpty()) { activity.toast("Write a message first"); return }
    // On success the new thread opens; on failure the error message is toasted, with a fallback
    // text.
    Api.request("POST", "/dms/${to.id}/messages", JSONObject().put("body", body)) { _, err ->
        if (err != null) activity.toast(err.message ?: "Couldn't send")
        else activity.push(dmThreadScreen(activity, "dm", to.id, to.displayName), OpenMessagesTabNew(activity))
    }
}

/** People: friend requests, sent requests, friends, search. */
internal fun peopleScreen(a: MainActivity): View {
    a.chromeSub("People")
    val c = a.padded()
    val (bar, searchF) = a.searchBarField("Find people")
    c.addView(bar)
    val box = col(a)
    c.addView(box, LL(MATCH, WRAP).apply { topMargin = a.dp(12f) })
    // These lists are captured vars that the load and search callbacks replace before each
    // repaint.
    var friends = emptyList<User>(); var incoming = emptyList<User>(); var outgoing = emptyList<User>(); var results = emptyList<User>()
    // Load and paint call each other through their buttons' callbacks. Both start as no-ops in
    // boxes and are assigned below, so each closure can reach the other.
    val loadAllRef = Ref.ObjectRef<() -> Unit>().apply { element = PeopleLoadAllNoop }
    val paintRef = Ref.ObjectRef<() -> Unit>().apply { element = PeoplePaintNoop }
    // Empty lists add neither a title nor rows.
    fun section(title: String, users: List<User>, trailing: (User) -> View?) {
        if (users.isEmpty()) return
        box.addView(a.sectionTitle(title), LL(WRAP, WRAP).apply { topMargin = a.dp(10f) })
        for (u in users) box.addView(personRow(a, u, trailing(u)))
    }
    fun post(path: String, u: User, cb: (JSONObject?, ApiException?) -> Unit) = Api.request("POST", path, JSONObject().put("user_id", u.id), cb)
    // Every repaint rebuilds the box from the four lists at once.
    paintRef.element = {
        box.removeAllViews()
        section("Requests", incoming) { u ->
            row(a).apply {
                // Accept, decline, cancel and add each post the user's id. The result callbacks
                // get loadAllRef so they can refresh the lists.
                addView(a.small("Accept", "red") { post("/friends/accept", u, PeoplePaintAcceptResult(a, u, loadAllRef)) })
                addView(a.small("Decline", "white") { post("/friends/decline", u, PeoplePaintDeclineResult(a, loadAllRef)) },
                    LL(WRAP, WRAP).apply { marginStart = a.dp(6f) })
            }
        }
        section("Sent", outgoing) { u -> a.small("Cancel", "white") { post("/friends/cancel", u, PeoplePaintCancelResult(a, loadAllRef)) } }
        section("Friends", friends) { null }
        if (friends.isEmpty() && incoming.isEmpty() && outgoing.isEmpty()) box.addView(col(a).apply {
            background = a.pressCard()
            setPadding(a.dp(14f), a.dp(12f), a.dp(14f), a.dp(12f))
            addView(a.txt("No friends yet", 14f, K.INK, 800))
            addView(a.txt("Find people in your hubs", 12f, K.MUT, 400))
            isClickable = true
            setOnClickListener { PeopleTileBoardsTab(a).invoke() }
        }, LL(MATCH, WRAP).apply { topMargin = a.dp(10f) })
        if (searchF.text.toString().trim().length >= 2) {
            // Friends, people with pending requests either way, and me are removed from the
            // results, so "Add friend" is offered only to others.
            val known = (friends + incoming + outgoing).map { it.id }.toSet() + (a.me?.id ?: "")
            val found = results.filter { it.id !in known }
            section("Search", found) { u -> a.small("Add friend", "red") { post("/friends/request", u, PeoplePaintRequestResult(a, u, loadAllRef)) } }
            if (found.isEmpty()) box.addView(a.txt("No one by that name.", 12.5f, K.MUT, 400), LL(WRAP, WRAP).apply { topMargin = a.dp(10f) })
        }
    }
    loadAllRef.element = {
        Api.request("GET", "/friends", null) { res, _ ->
            if (res != null) {
                friends = res.a("friends").objs().map { User(it) }
                incoming = res.a("incoming").objs().map { User(it) }
                outgoing = res.a("outgoing").objs().map { User(it) }
            }
            paintRef.element()
        }
    }
    searchF.onText {
        val q = searchF.text.toString().trim()
        // Queries under two characters clear the results without a request.
        if (q.length < 2) { results = emptyList(); paintRef.element() }
        else Api.request("GET", "/search?q=" + URLEncoder.encode(q, "UTF-8"), null) { res, _ ->
            results = res?.a("users")?.objs()?.map { User(it) } ?: emptyList()
            paintRef.element()
        }
    }
    loadAllRef.element()
    a.screenPollHook = { loadAllRef.element() }
    return a.pullWrap(ScrollView(a).apply { addView(c) }) { done -> loadAllRef.element(); PeopleDone(done).invoke() }
}

/** One person: avatar, name, presence, "Join room" when in one, then [trailing]. */
internal fun personRow(a: MainActivity, u: User, trailing: View?): View {
    val end = row(a).apply { gravity = Gravity.CENTER_VERTICAL }
    // "Join room" appears only when the user has an inRoom value. It fetches the pin named by its
    // booth_id.
    u.inRoom?.let { room ->
        end.addView(a.small("Join room", "white") { Api.request("GET", "/pins/" + room.s("booth_id"), null, PersonRowRoomResult(a)) })
    }
    // Trailing action buttons sit after the join button with a 6dp gap.
    if (trailing != null) end.addView(trailing, LL(WRAP, WRAP).apply { marginStart = a.dp(6f) })
    return a.memberRow(a.avatar(u, 42f, presenceDot = u.presenceDotKey()), u.displayName, u.presenceLine(), null, false, end).apply {
        isClickable = true
        // Tapping anywhere else on the row opens the user's profile.
        setOnClickListener { a.actOpenUser(u.id) }
    }
}

/** Alerts tab: notifications newest first, "Mark all read". */
internal fun notificationsScreen(a: MainActivity): View {
    a.chromeTabs()
    val c = a.padded()
    c.addView(row(a).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(a.txt("Alerts", 19f, K.INK, 800), LL(0, WRAP, 1f))
        addView(a.small("Mark all read", "white") {
            // One request with all = true marks every notification read.
            Api.request("POST", "/notifications/read", JSONObject().put("all", true), NotificationsReadCallback(a))
        })
    })
    val box = col(a)
    c.addView(box, LL(MATCH, WRAP).apply { topMargin = a.dp(10f) })
    notificationsScreenLoad(box, a, a)
    // Only these socket event types reload the alerts list.
    a.screenWsHook = { if (it.s("t") in setOf("dm", "squad.message", "comment", "pin.created", "booth.pull")) notificationsScreenLoad(box, a, a) }
    a.screenPollHook = { notificationsScreenLoad(box, a, a) }
    // As in the other screens, the pull reload and NotificationsDoneCallback(done) start together.
    return a.pullWrap(ScrollView(a).apply { addView(c) }) { done -> notificationsScreenLoad(box, a, a); NotificationsDoneCallback(done).invoke() }
}

/** Loads the notifications into [box]. */
internal fun notificationsScreenLoad(box: LinearLayout, ctx: MainActivity, activity: MainActivity) {
    Api.request("GET", "/notifications", null) { res, err ->
        box.removeAllViews()
        val list = res?.a("notifications")?.objs()?.map { Notif(it) } ?: emptyList()
        if (err != null || list.isEmpty()) {
            box.addView(ctx.emptyStateKind("alerts", "All quiet.", "Messages, invites and replies land here."))
            return@request
        }
        for (n in list) {
            val d = n.data
            // Marks this one notification read. Already-read ones send nothing, and cb is then
            // never called.
            fun read(cb: (JSONObject?, ApiException?) -> Unit) {
                if (!n.read) Api.request("POST", "/notifications/read", JSONObject().put("id", n.id), cb)
            }
            val by = d.s("by_name")
            // Known types get composed text from the data fields. Any other type shows the data's
            // "text" as is.
            val text = when (n.type) {
                "dm" -> "$by: " + d.s("body")
                "squad_message" -> "$by in " + d.s("squad_name") + ": " + d.s("body")
                "squad_pullin" -> "$by pulled " + d.s("squad_name") + " into a room"
                "squad_invite" -> "$by asked you into " + d.s("squad_name")
                "friend_request" -> "$by wants to be friends"
                "follow" -> "$by followed you"
                "comment" -> "$by commented on " + d.s("pin_title")
                "join_approved" -> "You're in " + d.s("board_name")
                "board_invite" -> "$by invited you to " + d.s("board_name")
                else -> d.s("text")
            }
            val body = col(ctx).apply {
                // Unread items use weight 700 and read ones 500; long text stops at three lines.
                addView(ctx.txt(text, 14f, K.INK, if (n.read) 500 else 700).apply { maxLines = 3 })
                addView(ctx.txt(K.relTime(n.createdAt), 10.5f, K.FAINT, 700), LL(WRAP, WRAP).apply { topMargin = ctx.dp(3f) })
                // Join and "Not now" appear only on an unread board invite.
                if (n.type == "board_invite" && !n.read) addView(row(ctx).apply {
                    addView(ctx.small("Join", "red") {
                        val done = NotifJoinDone(n, activity, d.s("board_id"))
                        // An invite with a code joins by code. Otherwise it joins the board named
                        // by board_id as a public board.
                        if (d.s("code").isNotBlank()) Api.request("POST", "/invites/join", JSONObject().put("code", d.s("code")), NotifInviteJoinResult(activity, done))
                        else Api.request("POST", "/boards/" + d.s("board_id") + "/join-public", JSONObject(), NotifPublicJoinResult(activity, done))
                    })
                    addView(ctx.small("Not now", "white") { read(NotifReadReload(activity, box, ctx)) }, LL(WRAP, WRAP).apply { marginStart = ctx.dp(6f) })
                }, LL(WRAP, WRAP).apply { topMargin = ctx.dp(6f) })
            }
            box.addView(row(ctx).apply {
                setPadding(0, ctx.dp(10f), 0, ctx.dp(10f))
                addView(View(ctx).apply {
                    // The dot view always takes 8dp, keeping the text aligned; only unread items
                    // fill it red.
                    if (!n.read) background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(K.RED) }
                }, LL(ctx.dp(8f), ctx.dp(8f)).apply { topMargin = ctx.dp(5f); marginEnd = ctx.dp(10f) })
                addView(body, LL(0, WRAP, 1f))
                isClickable = true
                setOnClickListener {
                    when (n.type) {
                        "dm" -> {
                            read(NotifReadRefresh(activity))
                            // The sender id "by" is used as the other user of the direct thread.
                            activity.push(dmThreadScreen(activity, "dm", d.s("by"), by), OpenMessagesTabLoad(activity))
                        }
                        "squad_message" -> {
                            read(NotifReadRefresh(activity))
                            val s = activity.squads.firstOrNull { it.id == d.s("squad_id") }
                            // If the squad is not in the loaded list, the Messages tab opens
                            // instead.
                            if (s != null) activity.push(dmThreadScreen(activity, "squad", s.id, s.name), OpenMessagesTabLoad(activity))
                            else OpenMessagesTabLoad(activity).invoke()
                        }
                        "squad_pullin" -> {
                            read(NotifPullInReadRefresh(activity))
                            showPullSheet(activity, d.s("booth_id"), d.s("squad_name"), "Room · " + d.s("squad_name"), d.s("board_id"),
                                activity.boards.firstOrNull { it.id == d.s("board_id") }?.name ?: "", d.s("by"), by)
                        }
                        "squad_invite" -> { read(NotifReadRefresh(activity)); activity.selectTab("boards") }
                        "friend_request", "follow" -> { read(NotifReadRefresh(activity)); activity.actOpenUser(d.s("by")) }
                        "comment" -> { read(NotifReadRefresh(activity)); activity.openPinById(d.s("pin_id")) }
                        "join_approved" -> NotifJoinDone(n, activity, d.s("board_id")).invoke()
                        else -> read(NotifReadReload(activity, box, ctx))
                    }
                }
            })
        }
    }
}
