/*
 * Builds the board's pin card views and the game-night timing helpers behind them. pinCard puts a
 * header row, optional title and body, and a type-specific block inside a pressable FrameLayout
 * that opens the pin when clicked. pinTypeBlock switches on pin.type and reads the pin's data
 * object and raw JSON to build the gathering, lfg, clip, poll, post, booth, recap, gamenight and
 * challenge blocks; it returns null for any other type and for posts without an image. slotRow
 * draws claimed avatars followed by empty slots. gnWindowMs, gnState and the day and countdown
 * helpers classify a game night against a supplied clock, and both pinCard and the gamenight block
 * call gnState with the current time to choose card style and layout.
 */
package com.mibevan.board

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Pin cards and their per-type body blocks.

// Pin card chrome: type tag + author + relative time + live dot/badges.
fun MainActivity.pinCard(pin: Pin, showBoard: Boolean = false): View {
    // The paper flag is not used by the chrome itself; it is only passed on to pinTypeBlock, which
    // hands it to pollRows.
    val paper = Pin.isPaper(pin.type)
    // A pin gets the LIVE marker when its status is "live"; booth pins also consult their own
    // "live" data entry, so a booth can show as live while its status says otherwise.
    val live = pin.status == "live" || (pin.type == "booth" &&
        pin.data.b("live", pin.status == "live"))
    // The outer FrameLayout is the view that takes clicks and pressed feedback, and the styled
    // card sits inside it at full width.
    val root = FrameLayout(this)
    val card = col().apply {
        setPadding(dp(14f), dp(13f), dp(14f), dp(13f))
        // Booth cards are red; upcoming or live game nights get the marquee card style.
        val gnSt = if (pin.type == "gamenight") gnState(pin, System.currentTimeMillis()) else GnState.NONE
        // Booth is checked first and wins. Only the four upcoming or running game-night states get
        // the marquee edge, so SETTLED and NONE nights fall through to the plain ink card.
        background = when {
            pin.type == "booth" -> pressCard(K.RED)
            gnSt == GnState.FUTURE || gnSt == GnState.SOON ||
                gnSt == GnState.TODAY || gnSt == GnState.LIVE ->
                    pressCard(edge = 3f)
            else -> pressCard(K.INK)
        }
    }
    root.addView(card, FrameLayout.LayoutParams(MATCH, WRAP))

    val head = row()
    val tagBg = if (pin.type == "booth") K.RED else K.INK
    // The tag falls back to the raw type in upper case, so a type missing from Pin.NAMES, such as
    // "trivia", still shows a label ("TRIVIA").
    head.addView(txt(Pin.NAMES[pin.type] ?: pin.type.uppercase(), 10f, Color.WHITE, 800, .16f)
        .apply {
            background = ColorDrawable(tagBg)
            setPadding(dp(8f), dp(4f), dp(8f), dp(4f))
        })
    // A pin with no author object is labelled "Former member" rather than being left blank.
    head.addView(txt(pin.author?.displayName ?: "Former member", 12.5f, K.INK, 700)
        .apply { layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = dp(8f) } })
    head.addView(txt(K.relTime(pin.createdAt), 12f, K.MUT, 400)
        .apply { layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = dp(8f) } })
    if (pin.ownerPinned) {
        head.addView(txt("OWNER PINNED", 9f, K.MUT, 800, .09f)
            .apply { layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = dp(8f) } })
    }
    // Only the exact visibility value "officers" adds the red badge; any other value or an absent
    // key adds nothing.
    if (pin.data.s("visibility") == "officers") {
        head.addView(txt("OFFICERS", 9f, Color.WHITE, 800, .09f)
            .apply {
                background = ColorDrawable(K.RED)
                setPadding(dp(6f), dp(3f), dp(6f), dp(3f))
                layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = dp(8f) }
            })
    }
    if (live) {
        head.addView(row().apply {
            // Zero width with weight 1 makes this row take all remaining header width, and END
            // gravity pushes the dot and LIVE label to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            addView(View(this@pinCard).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(K.RED)
                }
                layoutParams = LinearLayout.LayoutParams(dp(8f), dp(8f))
                    .apply { marginEnd = dp(6f) }
            })
            addView(txt("LIVE", 12f, K.RED, 800, .14f))
        })
    }
    card.addView(head)

    // Clip titles are skipped here because the clip block already passes the title to clipThumb.
    if (pin.title.isNotBlank() && pin.type != "clip") {
        card.addView(txt(pin.title, 16f, K.INK, 700).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(7f) }
        })
    }
    if (pin.body.isNotBlank()) {
        card.addView(txt(pin.body, 14f, K.INK, 400).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(5f) }
        })
    }
    // A null block adds nothing; otherwise the block is spaced 10dp below the text above it.
    pinTypeBlock(pin, paper)?.let {
        it.withTopMargin(10f)
        card.addView(it)
    }

    root.isClickable = true
    // The root must be clickable for the pressed state to show; the click always opens the pin
    // through actOpenPin.
    root.pressable()
    root.setOnClickListener { actOpenPin(pin) }
    return root
}

/**
 * Keeps any existing LinearLayout params, so their width, height and weight survive, and changes
 * only the top margin. Params of any other type, or none at all, are replaced with MATCH by WRAP,
 * which drops the earlier size.
 */
fun View.withTopMargin(dpF: Float) {
    val ctx = this.context
    (layoutParams as? LinearLayout.LayoutParams
        ?: LinearLayout.LayoutParams(MATCH, WRAP))
        .apply { topMargin = ctx.dp(dpF) }
        .also { layoutParams = it }
}

// -------- slot rows --------

fun MainActivity.slotRow(filled: List<User>, total: Int, trailing: String?): LinearLayout {
    // Builds a horizontal row of 32dp circles: one avatar per claimed user, then empty slots up to
    // total, then an optional muted label.
    val r = row()
    // The take count is never below filled.size, so every filled user is drawn. For example, 5
    // users with total 4 gives take(5): five avatars and no empty slots.
    filled.take(total.coerceAtLeast(filled.size)).forEach { u ->
        r.addView(avatar(u, 32f).apply {
            layoutParams = LinearLayout.LayoutParams(dp(32f), dp(32f))
                .apply { marginEnd = dp(6f) }
        })
    }
    // Empty slots fill the gap up to total, and a negative gap is clamped to zero. For example, 2
    // filled of 4 gives 2 empty slots; 5 filled of 4 gives none.
    repeat((total - filled.size).coerceAtLeast(0)) {
        r.addView(emptySlot(32f).apply {
            layoutParams = LinearLayout.LayoutParams(dp(32f), dp(32f))
                .apply { marginEnd = dp(6f) }
        })
    }
    // A null trailing string leaves the row with circles only.
    if (trailing != null) r.addView(txt(trailing, 12.5f, K.MUT, 400))
    return r
}

// -------- pinTypeBlock --------

fun MainActivity.pinTypeBlock(pin: Pin, paper: Boolean, detail: Boolean = false): View? {
    // detail enlarges the clip thumbnail (196dp against 118dp) and the post image (220dp against
    // 160dp); the other types ignore it.
    val d = pin.data
    return when (pin.type) {
        "gathering" -> {
            // The roster is read from the pin's raw JSON, not the data object. Entries in state
            // "ready" or "maybe" both count as in.
            val roster = pin.j.a("roster").objs()
            val inCount = roster.count { it.s("state") == "ready" || it.s("state") == "maybe" }
            val total = d.slotsTotal()
            val starts = d.epochMs("starts_at")
            col().apply {
                // Order matters: cancelled is checked first, so a cancelled draft shows
                // "Cancelled". A draft, or a start of 0, shows the placeholder note instead of a
                // date.
                when {
                    pin.status == "cancelled" ->
                        addView(txt("Cancelled", 12.5f, K.RED, 700))
                    pin.status == "draft" || starts == 0L ->
                        addView(txt(
                            "Time not set yet · the host picks a time and the roster opens.",
                            12f, K.MUT, 400))
                    else -> {
                        // The Calendar uses the device's default zone, so the day number agrees
                        // with the hour text below it.
                        val startCal = Calendar.getInstance().apply { timeInMillis = starts }
                        val meta = StringBuilder()
                        addView(row().apply {
                            // Red calendar box: day of month over the short month name.
                            val day = col().apply {
                                gravity = Gravity.CENTER_HORIZONTAL
                                background = ColorDrawable(K.RED)
                                setPadding(dp(6f), dp(7f), dp(6f), dp(7f))
                                layoutParams = LinearLayout.LayoutParams(dp(52f), dp(52f))
                                    .apply { marginEnd = dp(12f) }
                            }
                            day.addView(txt(startCal.get(Calendar.DATE).toString(),
                                19f, Color.WHITE, 800)
                                .apply { gravity = Gravity.CENTER })
                            // With Locale.US, "MMM" gives the English short month, which is then
                            // upper-cased, for example "Mar" becomes "MAR".
                            day.addView(txt(java.text.SimpleDateFormat("MMM", Locale.US)
                                .format(startCal.time).uppercase(), 10f, Color.WHITE, 800, .16f)
                                .apply { gravity = Gravity.CENTER })
                            addView(day)
                            addView(col().apply {
                                // The hour is formatted in the device's default time zone with
                                // Locale.US, followed by that zone.
                                meta.append(java.text.SimpleDateFormat("h a", Locale.US)
                                    .format(java.util.Date(starts))).append(" " + K.zone(starts))
                                // With slots, the count is shown against the total, for example 2
                                // in with total 4 gives "2 of" plus plural(4, "slot") plus
                                // "filled". With no total, a count such as 3 gives " · 3 in". With
                                // neither, nothing is appended.
                                if (total > 0) meta.append(" · $inCount of ${plural(total, "slot")} filled")
                                else if (inCount > 0) meta.append(" · $inCount in")
                                if (d.b("open_room", true)) meta.append(" · room opens at start")
                                addView(txt(meta.toString(), 12f, K.MUT, 400))
                                layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
                            })
                        })
                    }
                }
            }
        }

        "lfg" -> col().apply {
            // Non-blank fields are collected in a fixed order (game, platform, region, rank, role
            // needed, mic) and joined with " · ". When all are empty, no meta line is added.
            val meta = ArrayList<String>()
            d.s("game").takeIf { it.isNotBlank() }?.let { meta += it }
            d.s("platform").takeIf { it.isNotBlank() }?.let { meta += it }
            d.s("region").takeIf { it.isNotBlank() }?.let { meta += it }
            d.s("rank").takeIf { it.isNotBlank() }?.let { meta += "Rank $it" }
            d.s("role_needed").takeIf { it.isNotBlank() }?.let { meta += "Needs $it" }
            if (d.b("mic")) meta += "Mic on"
            if (meta.isNotEmpty()) addView(txt(meta.joinToString(" · "), 12.5f, K.MUT, 600)
                .apply { layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(8f) } })

            val slots = pin.j.a("slots").objs()
            // Slots with a null claimed_by are left out. Each claimed slot becomes a User built
            // from the slot's own name and avatar fields, so avatar() can draw it without another
            // lookup.
            val filledUsers = slots.filter { !it.isNull("claimed_by") }.map { s ->
                User(org.json.JSONObject()
                    .put("id", s.s("claimed_by"))
                    .put("display_name", s.s("display_name"))
                    .put("username", s.s("username"))
                    .put("avatar_url", s.sn("avatar_url") ?: org.json.JSONObject.NULL))
            }
            // The slots array length wins; slotsTotal is used only when the array is empty.
            val total = if (slots.isNotEmpty()) slots.size else d.slotsTotal()
            addView(slotRow(filledUsers, total, "${filledUsers.size} of ${plural(total, "slot")} filled"))

            // Per-player Showed-Up lines, keyed by user id in showed_up; one
            // line per player.
            val suMap = pin.j.optJSONObject("showed_up")
            // Showed-Up lines need both a showed_up object and at least one claimed player.
            if (suMap != null && filledUsers.isNotEmpty()) {
                col().apply {
                    layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
                        .apply { topMargin = dp(8f) }
                    // A player with no showed_up entry gets no line, and when no player matches,
                    // the takeIf drops the empty column.
                    filledUsers.forEach { u ->
                        suMap.optJSONObject(u.id)?.let { e ->
                            val sc = if (e.isNull("score")) null else e.i("score")
                            val at = if (e.isNull("attended")) null else e.i("attended")
                            val cm = if (e.isNull("committed")) null else e.i("committed")
                            addView(txt(
                                "${u.displayName} · Showed-Up " +
                                    showedUpText(sc, at, cm),
                                12f, K.MUT, 600))
                        }
                    }
                }.takeIf { it.childCount > 0 }?.let { addView(it) }
            }

            // In-card claim / release affordance.
            when {
                pin.status == "cancelled" ->
                    addView(txt("Cancelled", 12.5f, K.RED, 700).apply {
                        layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(7f) }
                    })
                // The host sees no claim or release button on their own pin.
                pin.author?.id == me?.id -> { /* host owns this card; no slot CTA */ }
                else -> {
                    // Whether the viewer already holds a slot decides the label, the button style
                    // and whether the click releases or claims.
                    val mine = slots.any { it.s("claimed_by") == me?.id }
                    addView(btn(if (mine) "Release my slot" else "Take a slot",
                        if (mine) "default" else "white", true).apply {
                        layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(9f) }
                        setOnClickListener { if (mine) actRelease(pin) else actClaim(pin) }
                    })
                }
            }
        }

        "clip" -> col().apply {
            // The clip block passes the pin title and duration to the thumbnail; the card chrome
            // skips the title for this reason.
            addView(clipThumb(if (detail) 196f else 118f,
                pin.title, d.sn("duration")))
            if (d.b("marker")) {
                addView(txt("Moment marker from the room.", 11.5f, K.MUT, 400)
                    .apply { layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(7f) } })
            }
        }

        "poll" -> pollRows(pin, paper, me?.id ?: "") { idx -> actVote(pin, idx) }

        "post" -> {
            // media_url is preferred, and image is the fallback URL.
            val image = d.sn("media_url") ?: d.sn("image")
            // The block needs a URL, and also either media_kind "image" or an "image" key. For
            // example, a media_url with media_kind "video" and no image key returns null, so the
            // card gets no block.
            if (image == null || (d.s("media_kind") != "image" && d.sn("image") == null)) null
            else FrameLayout(this).apply {
                background = ColorDrawable(K.INK)
                layoutParams = LinearLayout.LayoutParams(MATCH, dp(if (detail) 220f else 160f))
                addView(ImageView(this@pinTypeBlock).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
                    Img.load(this, image)
                })
            }
        }

        "booth" -> col().apply {
            // Room card: occupant avatars + Join while live, else Start or an ended note.
            val occ = pin.j.a("occupants_list").objs()
            // The spoken count comes from the separate "occupants" number, not from the list
            // length; at most four avatars are drawn from the list.
            val n = pin.j.i("occupants")
            addView(row().apply {
                if (pin.status == "live" || d.b("live")) {
                    occ.take(4).forEach { o ->
                        addView(avatar(User(org.json.JSONObject()
                            .put("id", o.s("user_id"))
                            .put("display_name", o.s("display_name"))
                            .put("username", o.s("username"))
                            .put("avatar_url", o.sn("avatar_url") ?: org.json.JSONObject.NULL)), 32f)
                            .apply { layoutParams = LinearLayout.LayoutParams(dp(32f), dp(32f))
                                .apply { marginEnd = dp(6f) } })
                    }
                    addView(txt(when {
                        // Only the first word of the first occupant's display name is used, and n
                        // follows it. For example, a first occupant named "Sam Lee" with n of 3
                        // reads "Sam and 3 in voice".
                        occ.isNotEmpty() -> "${occ.first().s("display_name").substringBefore(" ")} and $n in voice"
                        n > 0 -> "$n in voice"
                        else -> "In voice now"
                    }, 12.5f, K.MUT, 400).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f) })
                    addView(joinBtn("Join", true) { actJoinBoothPin(pin) })
                } else if (pin.status == "done") {
                    addView(txt("This room has ended.", 12f, K.MUT, 400))
                } else {
                    addView(txt("Room · nobody in", 12.5f, K.MUT, 400)
                        .apply { layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f) })
                    // Start and Join both call actJoinBoothPin; only the label differs.
                    addView(joinBtn("Start", true) { actJoinBoothPin(pin) })
                }
            })
        }

        "recap" -> col().apply {
            // Stat grid — keys vary by source; render whatever the session has.
            val stats = d.o("stats")
            // Each pair holds a value and its label, and only the first three pairs reach
            // statGrid.
            val blocks = ArrayList<Pair<String, String>>()
            // A non-empty stats object wins over the other sources. Each key becomes a label with
            // underscores turned into spaces, so "clips_saved" shows as "clips saved", in the
            // order the key iterator yields them.
            if (stats.length() > 0) {
                val keys = stats.keys()
                while (keys.hasNext()) { val k = keys.next(); blocks += stats.s(k) to k.replace("_", " ") }
            } else if (d.has("roster") || d.has("attended")) {
                val ros = d.a("roster"); val att = d.a("attended")
                // Whichever roster the recap actually has.
                val inRoom = if (ros.length() > 0) ros.length() else att.length()
                if (inRoom > 0) blocks += inRoom.toString() to "In the room"
                if (d.sn("duration") != null) blocks += d.s("duration") to "Together"
                // The Clips saved block is always added in this branch, even when no duration is
                // present.
                blocks += d.i("clips", 0).toString() to "Clips saved"
            } else if (d.has("participants")) {
                blocks += d.a("participants").length().toString() to "In the call"
                if (d.sn("duration") != null) blocks += d.s("duration") to "Together"
                blocks += d.i("clips", 0).toString() to "Clips saved"
            }
            if (blocks.isNotEmpty()) addView(statGrid(blocks.take(3)))
            // media_url is preferred over thumb_url. When a thumbnail exists, best_line is not
            // shown.
            val thumbUrl = d.sn("media_url") ?: d.sn("thumb_url")
            if (thumbUrl != null) {
                FrameLayout(this@pinTypeBlock).apply {
                    background = ColorDrawable(K.INK)
                    layoutParams = LinearLayout.LayoutParams(MATCH, dp(118f))
                        .apply { topMargin = dp(11f) }
                    addView(ImageView(this@pinTypeBlock).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
                        Img.load(this, thumbUrl)
                    })
                }.also { addView(it) }
            } else if (d.sn("best_line") != null) {
                addView(txt(d.s("best_line"), 14f, K.INK, 400)
                    .apply { layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(10f) } })
            }
        }

        "gamenight" -> col().apply {
            // The clock is read again here, with the same marquee states pinCard uses for the card
            // background.
            val st = gnState(pin, System.currentTimeMillis())
            val marquee = st == GnState.FUTURE || st == GnState.SOON ||
                st == GnState.TODAY || st == GnState.LIVE
            // Marquee nights hand the time display to GnTimeBlock. Other nights show an optional
            // Cancelled label and a plain day, time and zone line.
            if (marquee) {
                addView(GnTimeBlock(this@pinTypeBlock, pin))
            } else {
                if (pin.status == "cancelled") {
                    addView(txt("Cancelled", 12.5f, K.RED, 700))
                }
                val starts = d.epochMs("starts_at")
                if (starts != 0L) {
                    addView(txt(K.dayTime(starts) + " " + K.zone(starts), 12.5f, K.MUT, 600)
                        .apply {
                            // The top margin is set only when the Cancelled label sits above this
                            // line.
                            if (pin.status == "cancelled") layoutParams =
                                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(3f) }
                        })
                }
            }
            val game = d.s("game")
            val server = d.s("server")
            if (game.isNotBlank() || server.isNotBlank()) {
                val sl = txt(listOf(game, server).filter { it.isNotBlank() }.joinToString(" · "),
                    12.5f, K.INK, 650)
                // The margin is needed only below the marquee time block; otherwise the line sits
                // at the top of the block.
                if (marquee) sl.layoutParams =
                    LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8f) }
                addView(sl)
            }
            val itemCount = d.a("items").length()
            val mySync = d.a("my_sync")
            var checked = 0
            // optBoolean gives false for entries that are missing or not booleans. For example,
            // my_sync [true, false, true] with 4 items reads "Your sync: 2 of 4 done".
            run { var i = 0; while (i < mySync.length()) {
                if (mySync.optBoolean(i)) checked++; i++ } }
            // With no items, no sync line is shown at all, whatever my_sync holds.
            if (itemCount > 0) addView(txt("Your sync: $checked of $itemCount done", 12f, K.MUT, 400)
                .apply { layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(4f) } })
        }

        "challenge" -> col().apply {
            // A 1v1 challenge card: head-to-head vs block, score line, and
            // Accept for anyone but the author while the challenge is open.
            val state = d.s("status", d.s("state", "open"))
            // The score object is read once and used by both the numeric and the time formats
            // below.
            val score = d.o("score")
            addView(row().apply {
                gravity = Gravity.CENTER
                // Adds a column with an avatar, or a faint 44dp circle when there is no user,
                // above a name. Weight 1 lets both sides share the width around the fixed 44dp VS
                // box.
                fun vsBlock(u: User?, name: String) {
                    addView(col().apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        if (u != null) addView(avatar(u, 44f))
                        else addView(FrameLayout(this@pinTypeBlock).apply {
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(K.FAINT)
                            }
                            layoutParams = LinearLayout.LayoutParams(dp(44f), dp(44f))
                        })
                        addView(txt(name, 12f, K.INK, 600).apply {
                            layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(4f) }
                        })
                        layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
                    })
                }
                vsBlock(pin.author, pin.author?.displayName ?: "Challenger")
                addView(txt("VS", 14f, Color.WHITE, 800).apply {
                    gravity = Gravity.CENTER
                    background = ColorDrawable(K.INK)
                    layoutParams = LinearLayout.LayoutParams(dp(44f), dp(44f))
                })
                val opp = d.sn("opponent_id")
                vsBlock(opp?.let { User(org.json.JSONObject().put("id", it)
                    .put("display_name", "Opponent")) }, if (opp != null) "Opponent" else "Open slot")
            })
            col().apply {
                layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8f) }
                // The column is dropped when neither the game row nor the format row was added.
                if (d.s("game").isNotBlank())
                    addView(kvRow(R.drawable.pin_gamenight, "Game", d.s("game")))
                // format_label is preferred. Otherwise "duel" maps to "Duel", and "bracket" with
                // bracket_size 8 gives "Bracket 8", or "Bracket " when no size is above 0. Any
                // other format is shown as it is.
                if (d.s("format").isNotBlank()) addView(kvRow(R.drawable.pin_challenge, "Format", d.s("format_label").ifBlank {
                    when (d.s("format")) {
                        "duel" -> "Duel"
                        "bracket" -> "Bracket " + if (d.i("bracket_size") > 0)
                            d.i("bracket_size").toString() else ""
                        else -> d.s("format")
                    }
                }))
            }.takeIf { it.childCount > 0 }?.let { addView(it) }
            // Time scores are shown as strings, and all other score types as integers.
            val scoreTxt = if (d.s("score_type") == "time")
                "${score.s("a")} to ${score.s("b")}"
            else "${score.i("a")} to ${score.i("b")}"
            // "open", and any state not listed, falls to the waiting line.
            addView(txt(when (state) {
                "accepted" -> "In play · $scoreTxt"
                "expired" -> "This challenge expired."
                "finished" -> "Finished · $scoreTxt"
                "cancelled" -> "This challenge was cancelled."
                else -> "${pin.author?.displayName ?: "Someone"} is waiting on an opponent."
            }, 12f, K.MUT, 400).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8f) }
            })
            // Accept shows only while the state is "open" and the viewer is not the author.
            if (state == "open" && pin.author?.id != me?.id) {
                addView(btn("Accept the challenge", "white", true).apply {
                    layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(9f) }
                    setOnClickListener { actAcceptChallenge(pin) }
                })
            }
        }
        else -> null
    }
}

// -------- game night --------

// The night's window: opens at starts_at and closes at ends_at, defaulting
// to three hours after the start when ends_at is missing or not after it.
fun gnWindowMs(d: JSONObject): Pair<Long, Long> {
    val s = d.epochMs("starts_at")
    // When ends_at is not after the start, the end becomes start plus 10,800,000 ms. For example,
    // a 20:00 start with ends_at 0 closes at 23:00. When the start is 0, ends_at passes through
    // unchanged.
    val e = d.epochMs("ends_at").let { if (s != 0L && it <= s) s + 3 * 3_600_000L else it }
    return s to e
}

/**
 * Cancelled or done pins are SETTLED at any time, and a start of 0 gives NONE. The remaining
 * checks run in order: past the end, running, same calendar day, under 24 hours away, otherwise
 * future. For example, now 22:00 with a start at 02:00 the next day is not the same day but is 4
 * hours away, so it is SOON.
 */
fun gnState(pin: Pin, now: Long): GnState {
    if (pin.status == "cancelled" || pin.status == "done") return GnState.SETTLED
    val (s, e) = gnWindowMs(pin.data)
    if (s == 0L) return GnState.NONE
    return when {
        now >= e -> GnState.SETTLED
        now >= s -> GnState.LIVE
        sameDayMs(now, s) -> GnState.TODAY
        s - now < 86_400_000L -> GnState.SOON
        else -> GnState.FUTURE
    }
}

/**
 * Two instants share a day when their yyyyMMdd strings match in the device's default time zone.
 */
fun sameDayMs(a: Long, b: Long): Boolean {
    val f = SimpleDateFormat("yyyyMMdd", Locale.US)
    return f.format(java.util.Date(a)) == f.format(java.util.Date(b))
}

fun gnDayWord(starts: Long, now: Long): String = when {
    sameDayMs(now, starts) -> "Tonight"
    // "Tomorrow" means the start falls on the calendar day that now plus 24 hours falls on.
    // Anything else gets the short weekday, month and day in Locale.US.
    sameDayMs(now + 86_400_000L, starts) -> "Tomorrow"
    else -> SimpleDateFormat("EEE, MMM d", Locale.US).format(java.util.Date(starts))
}

fun gnCountdownText(starts: Long, now: Long): String {
    // Past starts clamp to zero, and minutes are truncated. For example, 2h 5m 40s reads "Starts
    // in 2h 5m", 45 minutes reads "Starts in 45m", and anything under a minute, including a past
    // start, reads "Starts in 1m".
    val ms = (starts - now).coerceAtLeast(0L)
    val h = ms / 3_600_000L
    val m = (ms % 3_600_000L) / 60_000L
    return when {
        h > 0 -> "Starts in ${h}h ${m}m"
        m > 0 -> "Starts in ${m}m"
        else -> "Starts in 1m"
    }
}
