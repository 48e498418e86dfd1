/*
 * Builds the new-pin flow: composerSheet offers one entry per pin type, and each entry opens
 * composerFormScreen, which lays out a title, an optional body, fields for that type and a submit
 * button. Each type branch sets two closures: check returns an error message or null, and fill
 * copies field values into the shared data object. The submit handler runs check and then fill,
 * and only after the title rule has passed. The payload is posted to the hub's pins, or queued in
 * Session when offline or when the request fails with status 0. paintWhen, paintGnWhen and
 * paintPhoto redraw the time and photo rows from Ref holders that the form and its listeners
 * share.
 */
package com.mibevan.board

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// New pin: the type sheet, the per-type form, and the form's time and photo rows.

internal fun composerSheet(activity: MainActivity) {
    // Labels are made by lowercasing the type name and capitalising its first letter, so a name
    // "POLL" becomes "Poll"; the !! on both lookups throws if a listed type has no icon or name.
    activity.menuSheetIcons("Pin something", listOf("post", "poll", "thread", "gathering", "lfg", "challenge", "gamenight", "booth").map { t ->
        MainActivity.MenuEntry(Pin.ICONS[t]!!, Pin.NAMES[t]!!.lowercase().replaceFirstChar { it.uppercase() }, { activity.openComposer(t) })
    })
}

/**
 * Returns the scroll view without showing it, so the caller decides where the form goes.
 */
internal fun composerFormScreen(activity: MainActivity, type: String): View {
    val a = activity
    a.chromeSub("New " + (Pin.NAMES[type] ?: type).lowercase().replaceFirstChar { it.uppercase() })
    a.hideTabBarForForm()
    val scroll = ScrollView(a)
    val root = a.col().apply { setPadding(a.dp(16f), a.dp(14f), a.dp(16f), a.dp(22f)) }
    scroll.addView(root)
    // Sets layout params before appending the view, so every row gets full width by default and a
    // top margin in dp.
    fun add(v: View, top: Float = 6f, w: Int = MATCH) { v.layoutParams = LL(w, WRAP).apply { topMargin = a.dp(top) }; root.addView(v) }
    // Returns the field itself, because the check and fill closures read its text only at submit
    // time.
    fun line(label: String, hint: String, multiline: Boolean = false, text: String = ""): EditText {
        add(a.flabel(label), 14f)
        return a.field(hint, text, multiline).also { add(it) }
    }
    // Uses the label as the hint too; the number keyboard does not guarantee an integer, so values
    // are still parsed with toIntOrNull later.
    fun number(label: String, text: String = "") = line(label, label, text = text).apply { inputType = InputType.TYPE_CLASS_NUMBER }
    fun toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) = add(a.row().apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(a.txt(label, 14f, K.INK, 600), LL(0, WRAP, 1f))
        addView(ToggleView(a, on, onChange))
    }, 14f)
    // startsAt is shared with the listener that pick builds and with fill, so the time chosen in
    // the picker is the value sent; paint draws the row once here, and a tap opens the picker
    // seeded with the current millis.
    fun whenRow(label: String, startsAt: Ref.LongRef, pick: (TextView, TextView) -> (Long) -> Unit, paint: (TextView, Ref.LongRef, TextView) -> Unit) {
        add(a.flabel(label), 14f)
        val dayTv = a.txt("", 15f, K.INK, 700); val timeTv = a.txt("", 12.5f, K.MUT, 500)
        paint(dayTv, startsAt, timeTv)
        add(a.col().apply {
            background = pillBg(K.FIELD_BG, K.FIELD_LINE, a)
            setPadding(a.dp(12f), a.dp(10f), a.dp(12f), a.dp(10f))
            addView(dayTv); addView(timeTv)
            setOnClickListener { a.pickDateTime(startsAt.element, pick(dayTv, timeTv)) }
            pressable()
        })
    }

    // Booth asks for a room name, and poll keeps the Title label but hints "The question".
    val titleF = line(if (type == "booth") "Room name" else "Title", when (type) { "booth" -> "Room name"; "poll" -> "The question"; else -> "Title" })
    // Booth has no body field, so bodyF is null for it and the payload body becomes an empty
    // string.
    val bodyF = if (type == "booth") null else line("Say more", "Say more", true)
    // A single data object per form; fill writes the type's keys into it at submit, and put
    // replaces a key if the button is pressed again.
    val data = JSONObject()
    // Per type: the fields it asks for, and the check run before anything is sent.
    var check: () -> String? = { null }
    // These defaults accept anything and add nothing, so types without a branch below (thread,
    // booth) rely on the title rule alone.
    var fill: () -> Unit = {}
    when (type) {
        "post" -> {
            val photoBox = a.col()
            // These holders are shared by paintPhoto, the picker listener it builds and fill, so
            // all of them see the same picked photo.
            val url = Ref.ObjectRef<String?>(); val name = Ref.ObjectRef<String?>(); val size = Ref.LongRef()
            // Resets the shared upload status so this form does not open showing an earlier
            // upload's "Uploading…" or failure line.
            mediaPickState.status = "idle"
            add(photoBox, 14f)
            paintPhoto(photoBox, url, a, a, name, size)
            // Global hook that repaints this box when a pick reports back; it is cleared once the
            // pin is sent or queued.
            mediaPickListener = { paintPhoto(photoBox, url, a, a, name, size) }
            // A post needs body text or a photo; bodyF is non-null here because only booth lacks a
            // body field.
            check = { if (bodyF!!.text.isBlank() && url.element == null) "Write something or add a photo" else null }
            fill = { url.element?.let { data.put("media_url", it).put("media_kind", "image") } }
        }
        "poll" -> {
            add(a.flabel("Options"), 14f)
            val opts = a.col().also { add(it) }
            // The hint numbers from the current child count, so the third field added reads
            // "Option 3".
            fun addOpt() = opts.addView(a.field("Option ${opts.childCount + 1}").apply { layoutParams = LL(MATCH, WRAP).apply { bottomMargin = a.dp(6f) } })
            addOpt(); addOpt()
            // The form starts with two options; after four more taps there are six and the button
            // hides itself.
            add(a.btn("Add option", "white", true).apply { setOnClickListener { addOpt(); if (opts.childCount >= 6) visibility = View.GONE } }, 0f, WRAP)
            // Trims each option and drops the blank ones, so "A", " ", "B" gives ["A","B"], which
            // passes the two-option check.
            val texts = { (0 until opts.childCount).map { (opts.getChildAt(it) as EditText).text.toString().trim() }.filter { it.isNotBlank() } }
            check = { if (texts().size < 2) "Add at least two options" else null }
            fill = { data.put("options", JSONArray(texts())) }
        }
        "gathering" -> {
            val startsAt = Ref.LongRef()
            // A gathering time is optional here; paintWhen shows the zero value as a draft.
            whenRow("When", startsAt, { d, t -> WhenListener(startsAt, d, t) }, ::paintWhen)
            val slots = number("Slots")
            var openRoom = true
            toggle("Open a room at the start", true) { openRoom = it }
            // starts_at is left out while it is 0 and slots_total is left out if the text does not
            // parse, but open_room is always sent.
            fill = {
                if (startsAt.element != 0L) data.put("starts_at", startsAt.element)
                slots.text.toString().toIntOrNull()?.let { data.put("slots_total", it) }
                data.put("open_room", openRoom)
            }
        }
        "lfg" -> {
            val game = line("Game", "Game")
            add(a.flabel("Platform"), 14f)
            // -1 means no platform is chosen; the platform key is only written when an index of 0
            // or more is set.
            var plat = -1
            val platSlot = a.col().also { add(it) }
            // Rebuilds the segment row on each choice so the highlighted index follows plat.
            fun paintPlat() { platSlot.removeAllViews(); platSlot.addView(a.segRow(PLATFORMS, plat) { plat = it; paintPlat() }) }
            paintPlat()
            val region = line("Region", "Region"); val rank = line("Rank", "Rank"); val role = line("Role needed", "Role needed")
            var mic = false
            toggle("Mic on", false) { mic = it }
            val slots = number("Slots", "4")
            check = { if (game.text.isBlank()) "Name the game" else null }
            // Slots fall back to 4 when blank or unparsable and are raised to at least 1: "" gives
            // 4 and "0" gives 1.
            fill = {
                data.put("game", game.text.toString().trim()).put("region", region.text.toString().trim())
                    .put("rank", rank.text.toString().trim()).put("role_needed", role.text.toString().trim()).put("mic", mic)
                    .put("slots_total", (slots.text.toString().toIntOrNull() ?: 4).coerceAtLeast(1))
                if (plat >= 0) data.put("platform", PLATFORMS[plat])
            }
        }
        "challenge" -> {
            val game = line("Game", "Game")
            add(a.flabel("Format"), 14f)
            var bracket = false
            val fmtSlot = a.col().also { add(it) }
            val size = number("Bracket size")
            // number() adds its label and then its field, so right after that call the label is
            // the second-to-last child of root; this lookup depends on that order.
            val sizeLabel = root.getChildAt(root.childCount - 2)
            fun paintFmt() {
                // Index 0 is Duel and 1 is Bracket; the bracket size field and its label show only
                // in Bracket mode.
                fmtSlot.removeAllViews(); fmtSlot.addView(a.segRow(listOf("Duel", "Bracket"), if (bracket) 1 else 0) { bracket = it == 1; paintFmt() })
                size.visibility = if (bracket) View.VISIBLE else View.GONE; sizeLabel.visibility = size.visibility
            }
            paintFmt()
            var opponent: String? = null
            val oppTv = a.txt("Opponent: Anyone (open)", 14f, K.INK, 700)
            add(oppTv.apply {
                background = pillBg(K.FIELD_BG, K.FIELD_LINE, a)
                setPadding(a.dp(12f), a.dp(12f), a.dp(12f), a.dp(12f))
                setOnClickListener {
                    // The member list is fetched on every tap and the current user is left out;
                    // the first menu entry resets the challenge to open.
                    Api.request("GET", "/boards/${a.board?.id}/members", null) { res, err ->
                        if (err != null) { a.toast(err.message ?: "Couldn't load the members"); return@request }
                        val others = res!!.a("members").objs().map { User(it) }.filter { it.id != a.me?.id }
                        a.menuSheet("Challenge who?", listOf<Pair<String, () -> Unit>>("Anyone (open)" to { opponent = null; oppTv.text = "Opponent: Anyone (open)" }) +
                            others.map { u -> u.displayName to { opponent = u.id; oppTv.text = "Opponent: " + u.displayName } })
                    }
                }
            }, 14f)
            // bracket_size is sent only in Bracket mode and only if it parses; opponent_id is sent
            // only when a member was picked.
            fill = {
                data.put("game", game.text.toString().trim()).put("format", if (bracket) "bracket" else "duel")
                if (bracket) size.text.toString().toIntOrNull()?.let { data.put("bracket_size", it) }
                opponent?.let { data.put("opponent_id", it) }
            }
        }
        "gamenight" -> {
            val startsAt = Ref.LongRef()
            whenRow("When", startsAt, { d, t -> GnWhenListener(startsAt, d, t) }, ::paintGnWhen)
            val game = line("Game", "Game"); val server = line("Server", "Server")
            val items = line("Sync list", "one per line: name | link", true)
            // Unlike a gathering, a game night cannot be sent without a time.
            check = { if (startsAt.element == 0L) "Pick a time" else null }
            fill = {
                data.put("starts_at", startsAt.element).put("game", game.text.toString().trim()).put("server", server.text.toString().trim())
                data.put("items", JSONArray(items.text.lines().filter { it.isNotBlank() }.map { l ->
                    val parts = l.split(" | ", limit = 2)
                    // Each non-blank line is split at the first " | ": "Maps | x" gives name
                    // "Maps" and url "x"; a line with no separator, or an empty url part, gives a
                    // name only.
                    JSONObject().put("name", parts[0].trim()).apply { parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }?.let { put("url", it) } }
                }))
            }
        }
    }
    var officers = false
    // The toggle appears only for an owner or officer; for anyone else officers stays false and no
    // visibility key is sent.
    if (a.board?.role == "owner" || a.board?.role == "officer") toggle("Officers only", false) { officers = it }

    add(a.ctaBtn("Pin it", "red") {
        val title = titleF.text.toString().trim()
        // The title rule runs first: poll, thread, gathering and gamenight need a title, booth has
        // its own message, and only when neither applies is the type's check run.
        val missing = when {
            title.isBlank() && type in setOf("poll", "thread", "gathering", "gamenight") -> "Add a title"
            title.isBlank() && type == "booth" -> "Name the room"
            else -> check()
        }
        if (missing != null) { a.toast(missing); return@ctaBtn }
        // With no hub selected nothing is filled or sent.
        val bid = a.board?.id ?: run { a.toast("Pick a hub first"); return@ctaBtn }
        fill()
        if (officers) data.put("visibility", "officers")
        // The body is an empty string when the form has no body field.
        val payload = JSONObject().put("type", type).put("title", title).put("body", bodyF?.text?.toString()?.trim() ?: "").put("data", data)
        // Clears the media hook, stores the payload under this hub for a later send, and returns
        // to the board tab.
        fun queued() {
            mediaPickListener = null
            Session.enqueue(bid, payload); a.toast("You're offline · it sends when you're back"); a.selectTab("board")
        }
        if (!Api.online) queued()
        else Api.request("POST", "/boards/$bid/pins", payload) { _, err ->
            when {
                // pinnedFlash tells the feed to scroll to the top and fade in its first card once.
                err == null -> { mediaPickListener = null; a.pinnedFlash = true; a.toast("Pinned"); a.selectTab("board") }
                // Status 0 means no connection, so the pin is queued; any other error leaves the
                // form open so it can be sent again.
                err.status == 0 -> queued()
                else -> a.toast(err.message ?: "Couldn't pin that")
            }
        }
    }, 22f)
    return scroll
}

/**
 * A value of 0 means no time has been picked yet.
 */
internal fun paintWhen(day: TextView, startsAt: Ref.LongRef, time: TextView) {
    val ms = startsAt.element
    day.text = if (ms == 0L) "No time yet" else K.dayMon(ms)
    time.text = if (ms == 0L) "Leave it and it posts as a draft" else K.clockTime(ms) + " " + K.zone(ms)
}

internal fun paintGnWhen(day: TextView, startsAt: Ref.LongRef, time: TextView) {
    val ms = startsAt.element
    // Passes the current time so gnDayWord can name the day relative to now.
    day.text = if (ms == 0L) "Pick a night" else gnDayWord(ms, System.currentTimeMillis())
    time.text = if (ms == 0L) "Tap to set the time" else K.clockTime(ms) + " " + K.zone(ms)
}

/**
 * Clears the box and rebuilds it from the three holders: an add button with an upload status line
 * when no url is set, otherwise a preview, a file line and a remove button.
 */
internal fun paintPhoto(photoBox: LinearLayout, pickedMediaUrl: Ref.ObjectRef<String?>, ctx: MainActivity, activity: MainActivity, pickedMediaName: Ref.ObjectRef<String?>, pickedMediaSize: Ref.LongRef) {
    photoBox.removeAllViews()
    val url = pickedMediaUrl.element
    val gap = { v: View -> v.apply { layoutParams = LL(WRAP, WRAP).apply { topMargin = ctx.dp(6f) } } }
    if (url == null) {
        when (mediaPickState.status) {
            "uploading" -> photoBox.addView(ctx.txt("Uploading…", 12.5f, K.MUT, 600))
            "failed" -> photoBox.addView(ctx.txt("Upload failed · try again", 12.5f, K.RED, 600))
        }
        photoBox.addView(gap(ctx.btn("Add a photo", "white", true).apply {
            setOnClickListener { activity.pickMedia(PhotoPickedListener(pickedMediaUrl, pickedMediaName, pickedMediaSize, photoBox, ctx, activity)) }
        }))
        return
    }
    photoBox.addView(FrameLayout(ctx).apply {
        background = android.graphics.drawable.ColorDrawable(K.INK)
        layoutParams = LL(MATCH, ctx.dp(160f))
        addView(ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; Img.load(this, url) }, FrameLayout.LayoutParams(MATCH, MATCH))
    })
    // Size is shown in whole KB by integer division: 1536000 bytes shows 1500 KB, and 1023 bytes
    // shows 0 KB.
    photoBox.addView(gap(ctx.txt("${pickedMediaName.element} · ${pickedMediaSize.element / 1024} KB", 12f, K.MUT, 400)))
    photoBox.addView(gap(ctx.btn("Remove", "white", true).apply {
        setOnClickListener {
            // Clears all three holders and repaints, which returns the box to its add-a-photo
            // state.
            pickedMediaUrl.element = null; pickedMediaName.element = null; pickedMediaSize.element = 0
            paintPhoto(photoBox, pickedMediaUrl, ctx, activity, pickedMediaName, pickedMediaSize)
        }
    }))
}
