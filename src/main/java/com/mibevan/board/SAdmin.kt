/*
 * Builds a hub's management screens in code: the settings form, the member roster, the invite
 * maker, the one-time invite code sheet, and the leave, transfer and delete page. Each builder
 * assembles a view tree and keeps the user's picks in local variables or Ref holders captured by
 * click closures. When a pick changes, the affected slot is cleared and rebuilt. Nothing reaches
 * the server until a button fires an Api.request; settings go out as one PATCH body built from the
 * current form state. The members and invites screens set screenPollHook and wrap their scroll
 * view in pullWrap, so polling and pull-to-refresh reuse each screen's own loader.
 */
package com.mibevan.board

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.mibevan.board.K.FAINT
import com.mibevan.board.K.INK
import com.mibevan.board.K.MUT
import com.mibevan.board.K.RED
import org.json.JSONArray
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Returns the settings view for board b. Non-owners get a read-only summary and return early;
 * owners get the editable form, whose state lives in the locals below until Save sends it.
 */
internal fun MainActivity.boardSettingsScreen(b: Board): View {
        chromeSub("Hub settings"); hideTabBarForForm()
        val scroll = ScrollView(this); val root = col()
        // Turning off clipToPadding on both the column and the scroll view lets content draw into
        // the padding area instead of being cut at its edge.
        root.setPadding(dp(16f), dp(14f), dp(16f), dp(22f)); root.clipToPadding = false
        scroll.clipToPadding = false
        scroll.addView(root)
        // Any role other than "owner" takes this branch, so everything after its closing brace
        // runs for owners only.
        if (b.role != "owner") {
            root.addView(screenTitle("Hub settings"))
            val card = col(); card.background = pressCard(); card.setPadding(dp(15f), dp(14f), dp(15f), dp(15f))
            card.layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) }
            card.addView(txt(b.name, 19f, INK, 800))
            if (b.description.isNotBlank()) card.addView(txt(b.description, 13.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(6f) } })
            if (b.rules.isNotBlank()) card.addView(txt("Rules: ${b.rules}", 13f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(6f) } })
            // Only the non-empty parts are joined. Games [A, B] with genre G read "A, B · G"; a
            // hub with only a genre shows just that genre.
            val playLine = buildList {
                if (b.games.isNotEmpty()) add(b.games.joinToString(", "))
                if (b.platforms.isNotEmpty()) add(b.platforms.joinToString(", "))
                if (b.genre.isNotBlank()) add(b.genre)
            }
            if (playLine.isNotEmpty()) card.addView(txt(playLine.joinToString(" · "), 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(6f) } })
            // Any visibility value other than "public" is labelled private.
            card.addView(txt(if (b.visibility == "public") "Public hub" else "Private hub", 12.5f, MUT, 600).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(6f) } })
            root.addView(card)
            root.addView(txt("Only the owner can change hub settings. That keeps one person answerable for the hub's name, rules and doors.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f) } })
            return scroll
        }

        // State
        val onInk = Color.parseColor("#BDBDBD")
        // Editable copies of the board's picks. The closures below mutate these, and Save reads
        // whatever they hold at that moment.
        val games = b.games.toMutableList()
        val platforms = b.platforms.toMutableSet()
        // Ref holders rather than plain vars, because the top-level helpers paintGames,
        // refreshPicked and paintVisibility must read and change the same value the local closures
        // see.
        val genre = Ref.ObjectRef<String>().apply { element = b.genre }
        // Normalised to exactly "public" or "private", so later checks only ever meet those two
        // values.
        val visibility = Ref.ObjectRef<String>().apply { element = if (b.visibility == "public") "public" else "private" }
        // A plain var captured by the swatch closures; Save sends whichever swatch was tapped
        // last.
        var iconColor = b.iconColor

        // Uppercased label and plain note helpers for text on the dark identity block, both drawn
        // in onInk.
        fun darkLabel(s: String): TextView = txt(s.uppercase(), 11f, onInk, 800, 0.16f)
        fun darkNote(s: String): TextView = txt(s, 12f, onInk, 400)

        // ─── § 01 Identity ────────────────────────────────────────────
        val identity = col(); identity.background = ColorDrawable(INK)
        identity.setPadding(dp(16f), dp(18f), dp(16f), dp(20f))
        // The negative side margins equal root's horizontal padding, so the dark block reaches
        // both screen edges.
        identity.layoutParams = LL(MATCH, WRAP).apply { leftMargin = dp(-16f); rightMargin = dp(-16f) }
        root.addView(identity)

        // Photo: a square tile with the hub's initial, the photo on top when one is set.
        val photoRow = row()
        val bigAv = FrameLayout(this).apply { background = pillBg(INK, Color.WHITE, this@boardSettingsScreen); layoutParams = LL(dp(64f), dp(64f)).apply { marginEnd = dp(13f) } }
        // Shows the first character of the name, uppercased, or "H" for an empty name. The image
        // view below is added after the letter, so in the FrameLayout it covers the letter when a
        // photo exists.
        bigAv.addView(txt(b.name.firstOrNull()?.uppercaseChar()?.toString() ?: "H", 26f, Color.WHITE, 800).apply { gravity = Gravity.CENTER; layoutParams = FrameLayout.LayoutParams(dp(64f), dp(64f)) })
        if (b.bannerUrl.isNotBlank()) { val piv = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; layoutParams = FrameLayout.LayoutParams(dp(64f), dp(64f)) }; bigAv.addView(piv); Img.load(piv, b.bannerUrl) }
        photoRow.addView(bigAv)
        val photoCol = col().apply { layoutParams = LL(0, WRAP, 1f) }
        photoCol.addView(darkLabel("Hub photo · Optional").apply { layoutParams = LL(MATCH, WRAP).apply { bottomMargin = dp(7f) } })
        val pillBtn = row().apply { gravity = Gravity.CENTER; background = pillBg(Color.TRANSPARENT, Color.WHITE, this@boardSettingsScreen); setPadding(dp(13f), dp(7f), dp(13f), dp(7f)); layoutParams = LL(WRAP, WRAP) }
        pillBtn.addView(txt(if (b.bannerUrl.isNotBlank()) "Change photo" else "Add a photo", 12.5f, Color.WHITE, 800))
        pillBtn.setClickable(true); pressable(pillBtn)
        // Passes a key built from the board id, then reloads the board list when the pick
        // completes.
        pillBtn.setOnClickListener { pickProfileImage("board:${b.id}") { loadBoards { } } }
        photoCol.addView(pillBtn)
        photoCol.addView(darkNote("Shown on the hub page and in Browse.").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(7f) } })
        photoRow.addView(photoCol); identity.addView(photoRow)

        // Name: big inline input with a white rule under it
        identity.addView(darkLabel("Name").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(18f); bottomMargin = dp(7f) } })
        val nameRow = row().apply { gravity = Gravity.CENTER_VERTICAL }
        val nameF = EditText(this).apply { setText(b.name); hint = "Hub name"; setTextColor(Color.WHITE); setHintTextColor(onInk); textSize = 23f; typeface = K.tf(800); background = ColorDrawable(Color.TRANSPARENT); setPadding(0, 0, 0, dp(7f)); setSingleLine(true); inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT; layoutParams = LL(0, WRAP, 1f) }
        nameRow.addView(nameF)
        nameRow.addView(ImageView(this).apply { setImageResource(R.drawable.ic_edit_pencil); setColorFilter(Color.WHITE); layoutParams = LL(dp(17f), dp(17f)).apply { marginStart = dp(10f) } })
        // Starts from the saved name's length and is kept in step by the watcher below; it
        // displays the count against 40.
        val nameCount = txt("${b.name.length} / 40", 11.5f, onInk, 600).apply { layoutParams = LL(WRAP, WRAP).apply { marginStart = dp(10f) } }
        nameRow.addView(nameCount); identity.addView(nameRow)
        nameF.addTextChangedListener(object : TextWatcher {
            // A null Editable counts as zero characters.
            override fun afterTextChanged(s: Editable?) { nameCount.text = "${s?.length ?: 0} / 40" }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        val nameRule = View(this).apply { background = ColorDrawable(Color.WHITE); layoutParams = LL(MATCH, dp(2f)) }; identity.addView(nameRule)

        // Visibility segmented, white active
        identity.addView(darkLabel("Who can join").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(18f); bottomMargin = dp(7f) } })
        val visSlot = col(); identity.addView(visSlot)
        // The slot is cleared and refilled by paintVisibility, which hands each cell the shared
        // visibility holder.
        paintVisibility(visSlot, visibility, this, onInk)

        // Icon colour
        identity.addView(darkLabel("Hub colour").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(18f); bottomMargin = dp(7f) } })
        val colorRow = row().apply { gravity = Gravity.CENTER_VERTICAL }; identity.addView(colorRow)
        // Only these three values can be picked here. A saved iconColor outside them shows no
        // check mark until a swatch is tapped.
        val swatchColors = listOf("#0A0A0A", "#FF3B30", "#FFFFFF")
        // Rebuilds every swatch on each tap, so the check appears on at most one of them.
        fun paintColors() {
            colorRow.removeAllViews()
            swatchColors.forEach { c ->
                val sw = FrameLayout(this).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(parseColorSafe(c, 0xFF888888.toInt())); setStroke(dp(2f), Color.WHITE) }
                    layoutParams = LL(dp(40f), dp(40f)).apply { marginEnd = dp(9f) }
                }
                // The match is case-insensitive, so a stored lower-case hex still gets its check.
                // On the white swatch the check is tinted INK so it stays visible.
                if (iconColor.equals(c, true)) sw.addView(ImageView(this).apply { setImageResource(R.drawable.ic_check); setColorFilter(if (c == "#FFFFFF") INK else Color.WHITE); layoutParams = FrameLayout.LayoutParams(dp(16f), dp(16f), Gravity.CENTER) })
                // Records the choice and repaints; nothing is sent until Save.
                sw.setClickable(true); sw.setOnClickListener { iconColor = c; paintColors() }
                colorRow.addView(sw)
            }
        }
        paintColors()
        identity.addView(darkNote("Used on the hub tile and headers.").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(7f) } })

        // The primary bordered-section heading (title + sub + a thick red rule).
        // `trailing` is an optional view placed right-aligned.
        fun blockHead(title: String, sub: String, trailing: View?): LinearLayout {
            val c = col()
            val titleRow = row().apply { gravity = Gravity.CENTER_VERTICAL }
            titleRow.addView(txt(title, 23f, INK, 800))
            // The weight-1 spacer takes all free width, which pushes the trailing view to the
            // right edge.
            if (trailing != null) { titleRow.addView(View(this).apply { layoutParams = LL(0, 1, 1f) }); titleRow.addView(trailing) }
            c.addView(titleRow)
            c.addView(txt(sub, 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(7f) } })
            c.addView(View(this).apply { background = ColorDrawable(RED); layoutParams = LL(MATCH, dp(4f)).apply { topMargin = dp(9f) } })
            return c
        }

        // ─── § 02 The house text ──────────────────────────────────────
        root.addView(blockHead("The house text.", "Optional. Fill in what fits.", null).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(24f) } })
        root.addView(flabel("About").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f); bottomMargin = dp(6f) } })
        val descF = field("What this hub is for", b.description, true)
        root.addView(descF)
        root.addView(flabel("Rules").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f); bottomMargin = dp(6f) } })
        val rulesF = field("House rules, one per line.", b.rules, true)
        root.addView(rulesF)
        root.addView(txt("House rules, one per line.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(7f) } })

        // ─── § 03 What you play: games + platforms + genre, one dark panel ───
        val pickedChip = txt("0 PICKED", 10f, Color.WHITE, 800, 0.12f).apply { background = ColorDrawable(INK); setPadding(dp(8f), dp(4f), dp(8f), dp(4f)) }
        root.addView(blockHead("What you play.", "Optional. Games, platforms and genre live together here.", pickedChip).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(24f) } })
        val panel = col(); panel.background = pressCard(INK); panel.setPadding(dp(14f), dp(8f), dp(14f), dp(18f))
        panel.layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f) }
        root.addView(panel)

        // Measure chips so rows wrap on real pixel widths.
        val cpaint = Paint().apply { isAntiAlias = true; typeface = K.tf(700); textSize = resources.displayMetrics.scaledDensity * 12.5f }
        // Worked example: a 1080-pixel-wide screen at density 2.625 gives about 411.4; subtracting
        // 64 leaves about 347 units of row width for chips.
        val chipAvail = resources.displayMetrics.widthPixels / resources.displayMetrics.density - 32 - 28 - 4 // screen - root - panel margins
        // Builds a row label with an optional faint hint after a space. top sets the gap above
        // each section inside the panel.
        fun panelLabel(main: String, hint: String?, top: Float) = row().apply {
            gravity = Gravity.CENTER_VERTICAL; addView(flabel(main)); if (hint != null) addView(txt(" $hint", 11f, FAINT, 600))
            layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(top); bottomMargin = dp(6f) }
        }

        // Games: chips you can add and remove, then an input to add more
        panel.addView(panelLabel("Games", null, 0f))
        val gamesBox = col(); panel.addView(gamesBox)
        val gameInput = field("Add the games this hub plays.")
        // From here paintGames owns the games box. On every repaint it moves gameInput into its
        // own add row.
        paintGames(gamesBox, games, this, gameInput, pickedChip, platforms, genre)

        // The on state inverts the pill to an INK fill with white text, plus a check icon when
        // withCheck is set; the off state is white with muted text.
        fun playChip(label: String, on: Boolean, withCheck: Boolean) = row().apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
            background = pillBg(if (on) INK else Color.WHITE, INK, this@boardSettingsScreen)
            if (on && withCheck) addView(ImageView(this@boardSettingsScreen).apply { setImageResource(R.drawable.ic_check); setColorFilter(Color.WHITE); layoutParams = LL(dp(11f), dp(11f)).apply { marginEnd = dp(6f) } })
            addView(txt(label, 12.5f, if (on) Color.WHITE else MUT, 700).apply { maxLines = 1 })
            setClickable(true)
        }
        // Line-break on measured width so every row is as full as it can be.
        fun flowInto(box: LinearLayout, items: List<String>, isOn: (String) -> Boolean, withCheck: Boolean, onTap: (String) -> Unit) {
            box.removeAllViews(); var cur: LinearLayout? = null; var used = 0f
            for (item in items) {
                // Width in density-independent units is the label width divided by density, plus
                // 24 for the 12 and 12 side padding, plus 17 for an 11-wide check and its 6 margin
                // when shown, plus 4 of slack. A 40-unit label that is on with checks gives 40 +
                // 24 + 17 + 4 = 85.
                val w = cpaint.measureText(item) / resources.displayMetrics.density + 24f + (if (isOn(item) && withCheck) 17f else 0f) + 4f
                // A new row starts for the first chip, or when the next chip would push the row
                // past chipAvail.
                if (cur == null || (used > 0 && used + w > chipAvail)) { cur = row().apply { layoutParams = LL(MATCH, WRAP).apply { bottomMargin = dp(8f) } }; box.addView(cur); used = 0f }
                val chip = playChip(item, isOn(item), withCheck)
                chip.setOnClickListener { onTap(item) }
                // used grows by the chip width plus its 7-unit end margin, so the comparison above
                // accounts for the gaps between chips.
                chip.layoutParams = LL(WRAP, WRAP).apply { marginEnd = dp(7f) }; cur.addView(chip); used += w + 7f
            }
        }

        // Platforms
        panel.addView(panelLabel("Platforms", "Pick all that fit", 10f))
        val platBox = col(); panel.addView(platBox)
        fun paintPlatforms() {
            // PLATFORMS supplies the options; membership in the mutable set decides each chip's on
            // state.
            flowInto(platBox, PLATFORMS, { it in platforms }, true) { p ->
                if (p in platforms) platforms.remove(p) else platforms.add(p)
                paintPlatforms(); refreshPicked(pickedChip, games, platforms, genre)
            }
        }
        paintPlatforms()

        // Genre: one, tap again to clear
        panel.addView(panelLabel("Genre", "Pick one", 8f))
        val genreBox = col(); panel.addView(genreBox)
        fun paintGenre() {
            flowInto(genreBox, GENRES, { it == genre.element }, false) { g ->
                genre.element = if (genre.element == g) "" else g; paintGenre(); refreshPicked(pickedChip, games, platforms, genre)
            }
        }
        paintGenre()
        // Recounts once all three sections are in place.
        refreshPicked(pickedChip, games, platforms, genre)

        // ─── § 04 Doors and words ─────────────────────────────────────
        root.addView(blockHead("Doors and words.", "How people get in, and words the hub does not allow.", null).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(24f) } })
        root.addView(flabel("Joining a public hub").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f); bottomMargin = dp(6f) } })
        // By request is for public hubs; private hubs are invite-only by nature,
        // so the control is read-only there rather than a fake choice.
        // Only public hubs send it; a private hub made public starts at Open.
        var joinMode = if (b.joinMode == "approval") "approval" else "open"
        val jmSlot = col(); root.addView(jmSlot)
        fun paintJoinMode() {
            jmSlot.removeAllViews()
            // Reads the shared visibility holder at paint time, so what shows depends on the
            // visibility held when this runs.
            if (visibility.element != "public") {
                jmSlot.addView(txt("Private hubs are invite only. Codes and links, or a request sent with a code.", 12.5f, MUT, 400))
            } else {
                // Index 1 maps to "approval" and index 0 to "open". Each tap repaints the slot, so
                // the caption below matches the choice.
                jmSlot.addView(segRow(listOf("Open", "By request"), if (joinMode == "approval") 1 else 0) { joinMode = if (it == 1) "approval" else "open"; paintJoinMode() })
                jmSlot.addView(txt(if (joinMode == "approval") "People ask first. Requests land in Join requests on Home." else "Anyone can join from Browse at once.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(6f) } })
            }
        }
        paintJoinMode()
        root.addView(flabel("Words that are not allowed").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(16f); bottomMargin = dp(6f) } })
        // Existing words are shown comma separated; Save splits on commas or line breaks.
        val wordsF = field("One per line, or comma separated", b.automodWords.joinToString(", "), true)
        root.addView(wordsF)
        root.addView(txt("A pin, comment or hub message using one is refused, with the reason said plainly.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(7f) } })

        // ─── Save ─────────────────────────────────────────────────────
        root.addView(ctaBtn("Save changes", "red") {
            // A game still sitting in the input counts as picked: nobody should
            // have to hit ADD before SAVE.
            val pending = gameInput.text.toString().trim()
            // The check is case-insensitive, so typing "chess" while "Chess" is listed adds
            // nothing.
            if (pending.isNotBlank() && games.none { it.equals(pending, true) }) games.add(pending)
            // Splits on commas and line breaks, trims each entry, cuts each to 40 characters,
            // drops blanks and exact duplicates, and keeps the first 30. "spam, Spam\n spam ,,"
            // yields ["spam", "Spam"].
            val words = wordsF.text.toString().split(",", "\n").map { it.trim().take(40) }.filter { it.isNotBlank() }.distinct().take(30)
            // Every field is trimmed and sent on each save, changed or not. join_mode is "invite"
            // for any non-public hub; for a public hub it is the Open or By request choice.
            val body = JSONObject().put("name", nameF.text.toString().trim()).put("description", descF.text.toString().trim()).put("rules", rulesF.text.toString().trim()).put("icon_color", iconColor).put("visibility", visibility.element)
                .put("games", JSONArray(games)).put("platforms", JSONArray(platforms.toList())).put("genre", genre.element)
                .put("join_mode", if (visibility.element == "public") joinMode else "invite")
                .put("automod", JSONObject().put("banned_words", JSONArray(words)))
            // On failure the error's message is toasted, with a fallback text when it has none; on
            // success a "Saved" toast shows and the board list is reloaded.
            Api.request("PATCH", "/boards/${b.id}", body) { _, err ->
                if (err != null) toast(err.message ?: "Something went wrong") else { toast("Saved"); loadBoards { } }
            }
        }.apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(24f) } })

        // --- Owner-only: a red card, clearly separate from the save above ---
        if (b.role == "owner") {
            // Only owners reach this point, because non-owners returned near the top. The red card
            // sits below Save and shares no state with it.
            val dangerCard = row().apply { gravity = Gravity.CENTER_VERTICAL; background = pillBg(Color.WHITE, RED, this@boardSettingsScreen); setPadding(dp(15f), dp(13f), dp(15f), dp(13f)); layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) } }
            val leftCol = col().apply { layoutParams = LL(0, WRAP, 1f) }
            leftCol.addView(txt("Delete hub", 15f, RED, 800))
            leftCol.addView(txt("Ends the hub for everyone in it.", 12f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(2f) } })
            dangerCard.addView(leftCol)
            val delBtn = row().apply { gravity = Gravity.CENTER; background = pillBg(Color.WHITE, RED, this@boardSettingsScreen); setPadding(dp(16f), dp(9f), dp(16f), dp(9f)); addView(txt("Delete", 13f, RED, 800)) }
            delBtn.setClickable(true); pressable(delBtn)
            delBtn.setOnClickListener {
                // A BoardSettingsDeleteRequest built from the board and this activity is handed to
                // confirmSheet; this listener makes no request itself.
                confirmSheet("Delete hub?", "Every pin, comment, invite and the room go with it. There is no undo.", null, "Delete hub", BoardSettingsDeleteRequest(b, this))
            }
            dangerCard.addView(delBtn); root.addView(dangerCard)
        }
        return scroll
    }

/**
 * Rebuilds the Public/Private segmented control inside visSlot from the shared holder, clearing
 * the slot first so repeated calls never stack controls.
 */
internal fun paintVisibility(visSlot: LinearLayout, visibility: Ref.ObjectRef<String>, activity: MainActivity, onInk: Int): Unit = with(activity) {
        visSlot.removeAllViews()
        val seg = row().apply { background = pillBg(Color.TRANSPARENT, Color.WHITE, activity) }
        listOf("Public", "Private").forEachIndexed { i, t ->
            if (i > 0) seg.addView(View(this).apply { background = ColorDrawable(Color.WHITE); layoutParams = LL(dp(2f), MATCH) })
            // Cell 0 (Public) is on when the holder is "public"; cell 1 (Private) is on for any
            // other value.
            val on = (visibility.element == "public") == (i == 0)
            val cell = col().apply { gravity = Gravity.CENTER; if (on) background = ColorDrawable(Color.WHITE); setPadding(dp(1f), dp(10f), dp(1f), dp(10f)) }
            cell.addView(txt(t, 12.5f, if (on) INK else onInk, 700).apply { maxLines = 1; gravity = Gravity.CENTER })
            cell.layoutParams = LL(0, MATCH, 1f); cell.setClickable(true)
            // Each cell's handler receives the holder, its own index, the slot, the activity and
            // the colour, the same inputs this function takes.
            cell.setOnClickListener(VisibilityCellClick(visibility, i, visSlot, activity, onInk))
            seg.addView(cell)
        }
        visSlot.addView(seg)
        // The caption follows the value held at paint time.
        visSlot.addView(txt(if (visibility.element == "public") "Public hubs are listed in Browse. Anyone can join." else "Private hubs are invite only. Codes and links.", 12f, onInk, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(7f) } })
}

/**
 * Sums games, platforms and one more for a non-blank genre. For example, 2 games, 3 platforms and
 * a genre show "6 PICKED".
 */
internal fun refreshPicked(pickedChip: TextView, games: List<String>, platforms: Set<String>, genre: Ref.ObjectRef<String>) { pickedChip.text = "${games.size + platforms.size + (if (genre.element.isNotBlank()) 1 else 0)} PICKED" }

/**
 * Rebuilds the game pills, the shared input and its ADD button inside gamesBox, then recounts. It
 * calls itself after an add, and GameRemoveClick receives the same arguments.
 */
internal fun paintGames(gamesBox: LinearLayout, games: MutableList<String>, activity: MainActivity, gameInput: EditText, pickedChip: TextView, platforms: Set<String>, genre: Ref.ObjectRef<String>): Unit = with(activity) {
        gamesBox.removeAllViews()
        // Iterates a copy, so a change to games while the rows are built does not disturb the
        // loop.
        games.toList().forEach { g ->
            val ch = row().apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(4f), 0, dp(4f)) }
            val pill = row().apply { gravity = Gravity.CENTER; background = pillBg(INK, INK, activity); setPadding(dp(13f), dp(9f), dp(13f), dp(9f)) }
            // The label is lower-cased for display only; the stored entry keeps its case.
            pill.addView(txt("# ${g.lowercase()}", 13.5f, Color.WHITE, 700)); ch.addView(pill)
            val remove = txt("Remove", 12.5f, INK, 700).apply { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG; setClickable(true); setPadding(dp(6f), dp(6f), dp(6f), dp(6f)); layoutParams = LL(WRAP, WRAP).apply { marginStart = dp(6f) } }
            remove.setOnClickListener(GameRemoveClick(games, g, gamesBox, activity, gameInput, pickedChip, platforms, genre))
            ch.addView(remove); gamesBox.addView(ch)
        }
        val addRow = row().apply { gravity = Gravity.CENTER_VERTICAL }
        (gameInput.parent as? ViewGroup)?.removeView(gameInput)
        gameInput.layoutParams = LL(0, WRAP, 1f); addRow.addView(gameInput)
        val addBtn = row().apply { gravity = Gravity.CENTER; background = pillBg(INK, INK, activity); setPadding(dp(18f), 0, dp(18f), 0); addView(txt("ADD", 13f, Color.WHITE, 800, 0.08f)); layoutParams = LL(WRAP, MATCH).apply { marginStart = dp(8f) } }
        addBtn.setClickable(true); pressable(addBtn)
        addBtn.setOnClickListener {
            // Blank or whitespace-only input is ignored.
            val g = gameInput.text.toString().trim(); if (g.isBlank()) return@setOnClickListener
            // Case-insensitive duplicates are not added, but the field is still cleared and the
            // list repainted.
            if (games.none { it.equals(g, true) }) games.add(g); gameInput.setText(""); paintGames(gamesBox, games, activity, gameInput, pickedChip, platforms, genre)
        }
        addRow.addView(addBtn); addRow.layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(5f) }
        gamesBox.addView(addRow)
        refreshPicked(pickedChip, games, platforms, genre)
}

    // --- Members (Section: members list, role pills, overflow actions) ---
internal fun MainActivity.membersScreen(b: Board): View {
        chromeSub("Members")
        val scroll = ScrollView(this); val root = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(20f)) }; scroll.addView(root)
        // Destructured into the bar that goes into the layout and the EditText the watcher below
        // listens to.
        val (searchBar, searchF) = searchBarField("Search members")
        root.addView(searchBar)
        // onlineCount stays -1 until the first load. membersFp is the roster fingerprint from the
        // last paint.
        val onlineCount = Ref.IntRef().apply { element = -1 }; val membersFp = Ref.ObjectRef<String?>()
        val onlineSlot = col().apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(8f) } }
        root.addView(onlineSlot)
        val box = col().apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(6f) } }
        root.addView(box)

        // Filter + repaint from the cached roster.
        val allMembers = Ref.ObjectRef<List<JSONObject>>().apply { element = emptyList() }
        // Starts as a no-op so the menu actions built in membersScreenPaint can refer to it before
        // the real loader is assigned below.
        val loadFn = Ref.ObjectRef<((() -> Unit)?) -> Unit>().apply { element = LoadNoop }
        // The loader captures loadFn itself, so its callback can start later loads through the
        // same holder. onDone is null for plain loads.
        loadFn.element = { onDone -> Api.request("GET", "/boards/${b.id}/members", null, MembersLoadCallback(onDone, box, this, onlineCount, onlineSlot, membersFp, allMembers, searchBar, searchF, b, this, loadFn)) }
        searchF.addTextChangedListener(object : TextWatcher {
            // Repaints on every keystroke from the cached roster; no request is made here.
            override fun afterTextChanged(s: Editable?) { membersScreenPaint(box, searchF, allMembers, this@membersScreen, b, this@membersScreen, loadFn) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The first load runs at once, and it runs after the real loader has been assigned above.
        loadFn.element(null)
        // screenPollHook holds one loader at a time; this assignment replaces whatever an earlier
        // screen set.
        screenPollHook = { loadFn.element(null) }
        // The pull's done callback is wrapped and passed to the loader as its onDone.
        return pullWrap(scroll) { done -> loadFn.element { done() } }
    }

    // --- Invites ---
internal fun MainActivity.invitesScreen(b: Board): View {
        chromeSub("Invites")
        val root = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(20f)) }
        val scroll = ScrollView(this); scroll.addView(root)
        root.addView(txt("Anyone with a link lands in this hub. A code is shown in full once, when you make it.", 14.5f, MUT, 400))
        val invContent = col().apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f) } }; root.addView(invContent)

        // Wraps invitesLoadList with this screen's content slot. done is optional, so the first
        // load and polls pass none.
        fun loadInvites(done: (() -> Unit)? = null) = invitesLoadList(b, invContent, this, this, done)
        loadInvites()


        // new invite card
        root.addView(flabel("New invite role").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(16f); bottomMargin = dp(6f) } })
        // Defaults are the member role, no expiry and unlimited uses.
        var grantRole = "member"
        var expiresHours: Int? = null
        var maxUses: Int? = null
        val roleSlot = col(); root.addView(roleSlot)
        fun paintRoles() {
            roleSlot.removeAllViews()
            roleSlot.addView(segRow(listOf("Member", "Officer"), if (grantRole == "member") 0 else 1) { i -> grantRole = if (i == 0) "member" else "officer"; paintRoles() })
        }
        paintRoles()
        root.addView(txt("Officers can remove members and review reports.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(6f) } })
        root.addView(flabel("Expires").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(16f); bottomMargin = dp(6f) } })
        val expSlot = col(); root.addView(expSlot)
        // Hours map to 24, 168 (7 × 24), or null for Never. Any stored value other than 24 or 168
        // selects the Never segment.
        fun paintExp() { expSlot.removeAllViews(); expSlot.addView(segRow(listOf("24 hours", "7 days", "Never"), when (expiresHours) { 24 -> 0; 168 -> 1; else -> 2 }) { i -> expiresHours = when (i) { 0 -> 24; 1 -> 168; else -> null }; paintExp() }) }
        paintExp()
        root.addView(flabel("Uses").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f); bottomMargin = dp(6f) } })
        val useSlot = col(); root.addView(useSlot)
        // Uses map to 1, 5, or null for Unlimited, and the selected segment is derived back from
        // maxUses the same way.
        fun paintUses() { useSlot.removeAllViews(); useSlot.addView(segRow(listOf("1 use", "5 uses", "Unlimited"), when (maxUses) { 1 -> 0; 5 -> 1; else -> 2 }) { i -> maxUses = when (i) { 0 -> 1; 1 -> 5; else -> null }; paintUses() }) }
        paintUses()

        root.addView(ctaBtn("Make invite", "black") {
            val body = JSONObject().put("board_id", b.id).put("grant_role", grantRole)
            // Null settings are left out of the body entirely rather than sent as null.
            expiresHours?.let { body.put("expires_in_hours", it) }; maxUses?.let { body.put("max_uses", it) }
            // InvitesMintResult gets the activity, the board and the content slot.
            Api.request("POST", "/invites", body, InvitesMintResult(this, b, invContent, this))
        }.apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) } })
        root.addView(txt("Revoking a code stops it working at once. People already in stay in.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) } })
        // Polling reloads the list with no done callback.
        screenPollHook = { loadInvites() }
        return pullWrap(scroll) { done -> loadInvites { done() } }
    }

    // Invite code "shown once, in full": last 4 visible forever after
internal fun MainActivity.inviteCodeSheet(b: Board, code: String) {
        val root = col()
        root.addView(txt("Your invite · shown once, in full", 17f, INK, 800))
        root.addView(txt(code, 21f, INK, 800, 0.14f).apply { typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER; background = pressCard(); setPadding(dp(14f), dp(14f), dp(14f), dp(14f)); layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f) } })
        // The share link itself, not the bare code: in a chat app it becomes a
        // tap that opens the hub with no searching.
        val link = "https://hubs.example/join/$code"
        // Both buttons below copy or share this link, not the bare code.
        root.addView(txt(link, 12f, MUT, 600).apply { gravity = Gravity.CENTER; layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(8f) } })
        root.addView(row().apply {
                layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) }
                addView(ctaBtn("Copy link", "white") { copyText("Invite link", link) }.apply { layoutParams = LL(0, WRAP, 1f) })
                // The share text names the hub, then gives the link.
                addView(ctaBtn("Share", "red") { shareText("Join me on ${b.name} · $link") }.apply { layoutParams = LL(0, WRAP, 1f).apply { marginStart = dp(10f) } })
            })
        root.addView(txt("Send the link. It opens ${b.name} directly. After this closes, only the last 4 characters stay visible.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(10f) } })
        sheet(root)
    }


    // --- Leave / transfer / delete ---
internal fun MainActivity.leaveDeleteScreen(b: Board): View {
        chromeSub("Leave or delete")
        val scroll = ScrollView(this)
        val root = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(22f)) }
        scroll.addView(root)
        val isOwner = b.role == "owner"
        root.addView(txt("Two different things. Leaving keeps the hub alive for everyone else. Deleting ends it for all ${plural(b.memberCount, "member")}.", 14.5f, MUT, 400))
        // Leave card
        val leave = col().apply { background = pressCard(); setPadding(dp(15f), dp(15f), dp(15f), dp(15f)); layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) } }
        leave.addView(txt("Leave this hub", 16f, INK, 700))
        leave.addView(txt("Your pins stay, under your name. You can come back with a fresh invite. The squad keeps its other members.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(4f) } })
        // A plain row opening the member picker, not ctaBtn's ghost chrome.
        var handTo: JSONObject? = null
        // Only owners see the picker, so handTo stays null for everyone else.
        if (isOwner) {
            val handRow = row().apply { background = pillBg(Color.WHITE, INK, this@leaveDeleteScreen); setPadding(dp(13f), dp(11f), dp(13f), dp(11f)); layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f) } }
            val handTxt = txt("Hand it to: pick a member", 13.5f, INK, 600).apply { layoutParams = LL(0, WRAP, 1f) }
            handRow.addView(handTxt)
            handRow.addView(ImageView(this).apply { setImageResource(R.drawable.ic_chevron_right); setColorFilter(MUT); layoutParams = LL(dp(16f), dp(16f)) })
            handRow.setClickable(true)
            handRow.setOnClickListener {
                // One call, one picker; banned and muted members are left out.
                Api.request("GET", "/boards/${b.id}/members", null) { res, _ ->
                    val cands = res?.a("members")?.objs()?.filter { mm -> mm.s("id") != me?.id && !mm.b("muted") && mm.i("banned") == 0 } ?: emptyList()
                    if (cands.isEmpty()) { toast("No one to hand it to"); return@request }
                    // Each entry shows the name and the role, which defaults to "member". Choosing
                    // one stores it in handTo and updates the row's text.
                    menuSheet("Transfer ownership to…", cands.map { mm -> (User(mm).displayName + " · " + mm.s("role", "member")) to { handTo = mm; handTxt.text = "Handing it to: " + User(mm).displayName } }, emptySet())
                }
            }
            leave.addView(handRow)
            leave.addView(txt("You own this hub. Hand it to someone before you leave, or delete it below.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(8f) } })
        }
        leave.addView(ctaBtn("Leave hub", "white") {
            // Copied to a local so the non-null smart cast holds inside the branch.
            val to = handTo
            // An owner who picked someone sends a transfer; otherwise, owner or not, the plain
            // leave request goes out. Both paths call leaveDeleteAfterLeave on success.
            if (isOwner && to != null) {
                Api.request("POST", "/boards/${b.id}/transfer", JSONObject().put("user_id", to.s("id"))) { _, err ->
                    if (err != null) toast(err.message ?: "Something went wrong") else leaveDeleteAfterLeave(this, b)
                }
            } else Api.request("POST", "/boards/${b.id}/leave", JSONObject()) { _, err ->
                if (err != null) toast(err.message ?: "Something went wrong") else leaveDeleteAfterLeave(this, b)
            }
        }.apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f) } })
        root.addView(leave)
        // Delete card (owner only)
        if (isOwner) {
            // Owner-only red card, kept apart from the leave card above.
            val del = col().apply { background = pillBg(Color.WHITE, RED, this@leaveDeleteScreen); setPadding(dp(15f), dp(14f), dp(15f), dp(15f)); layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) } }
            del.addView(txt("Delete this hub", 16f, RED, 700))
            del.addView(txt("Every pin, comment, invite and the room go with it. Members get a note that the hub closed. There is no undo.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(6f) } })
            del.addView(ctaBtn("Delete hub", "red") {
                // The DELETE is sent as soon as the button fires, and LeaveDeleteResult receives
                // the reply with this activity and the board.
                Api.request("DELETE", "/boards/${b.id}", null, LeaveDeleteResult(this, b))
            }.apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f) } })
            root.addView(del)
            root.addView(txt("You own this hub, so both are here. A hub you create is always yours to delete. That includes this one.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f) } })
        }
        return scroll
    }
