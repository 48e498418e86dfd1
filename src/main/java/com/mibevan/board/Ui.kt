/*
 * Provides the small view builders every screen is made of: pixel sizes, layouts and text, flat
 * square backgrounds, buttons, inputs, stat and empty-state blocks, avatars and a pull-to-refresh
 * wrapper. Most builders are Context extensions, and @JvmName top-level twins take the Context or
 * View as a plain parameter and delegate to them. Buttons share pillBg for fill and outline and
 * pressable for a scale-down touch effect that never consumes the event, so click listeners still
 * fire. pullWrap keeps its gesture state in locals captured by one touch listener, so each wrapped
 * view has its own.
 */
package com.mibevan.board

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

// UI kit: the small view builders every screen is made of, drawn from K's palette.
// Cards, pills and fields are flat and square: fill plus a 2dp outline, no corner radius.

internal const val MATCH = -1
/**
 * MATCH above and WRAP here equal LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2), so both
 * can go wherever a layout dimension is expected.
 */
internal const val WRAP = -2

// ---- Sizes -------------------------------------------------------------------

internal fun Context.dp(v: Float): Int = (v * resources.displayMetrics.density).roundToInt()

/**
 * Rounds to the nearest pixel: 1dp at density 1.5 is 1.5px, which becomes 2, and 14dp becomes 21.
 */
internal fun View.dp(v: Float): Int = (v * resources.displayMetrics.density).roundToInt()

@JvmName("dpOf")
internal fun dp(ctx: Context, v: Float): Int = ctx.dp(v)

/**
 * Same clash avoidance against View.dp.
 */
@JvmName("dpOfView")
internal fun dp(view: View, v: Float): Int = view.dp(v)

/**
 * Weight defaults to 0; with width 0 and weight 1, siblings split the leftover space, as the two
 * squad buttons do.
 */
internal fun LL(w: Int, h: Int, weight: Float = 0f): LinearLayout.LayoutParams = LinearLayout.LayoutParams(w, h, weight)

// ---- Layouts and text --------------------------------------------------------

internal fun Context.col(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

@JvmName("colOf")
internal fun col(ctx: Context): LinearLayout = ctx.col()

internal fun Context.row(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

@JvmName("rowOf")
internal fun row(ctx: Context): LinearLayout = ctx.row()

/** A text in the bundled face; [letterSpacing] is in em. Callers set lines, gravity and the rest. */
internal fun Context.txt(text: String, sizeSp: Float, color: Int, weight: Int, letterSpacing: Float = 0f): TextView =
    TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        typeface = K.tf(weight)
        this.letterSpacing = letterSpacing
        // Drops the font's extra top and bottom padding so the text box hugs the glyphs and
        // margins line up.
        includeFontPadding = false
    }

internal fun ellipsizeOneLine(t: TextView): TextView {
    // One line with a trailing ellipsis; returns the same view for chaining.
    t.maxLines = 1; t.ellipsize = TextUtils.TruncateAt.END
    return t
}

/**
 * Upper-cased and spaced 0.16em, which is about 1.76sp at 11sp; sectionTitle differs only in 0.2em
 * spacing.
 */
internal fun Context.flabel(s: String): TextView = txt(s.uppercase(), 11f, K.INK, 800, 0.16f)

internal fun Context.screenTitle(s: String): TextView = txt(s, 23f, K.INK, 800)

internal fun Context.sectionTitle(s: String): TextView = txt(s.uppercase(), 11f, K.INK, 800, 0.2f)

internal fun Context.hairline(): View = View(this).apply {
    background = ColorDrawable(K.HAIRLINE)
    // Params are set here, so addView without params keeps a full-width 1dp line.
    layoutParams = LL(MATCH, dp(1f))
}

// ---- Backgrounds -------------------------------------------------------------

/** Square tile: [fill] with a 2dp [stroke] outline. */
internal fun pillBg(fill: Int, stroke: Int, ctx: Context): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    setColor(fill)
    // Stroke width is in dp, converted through ctx, and zero radius keeps the tile square.
    setStroke(ctx.dp(2f), stroke)
    cornerRadius = 0f
}

/** Flat card: white fill with an [edge]-dp outline in [line]. */
internal fun Context.pressCard(line: Int = K.CARD_LINE, edge: Float = 2f): Drawable =
    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(K.CARD_TOP, K.CARD_BOT)).apply {
        // The fill is the constructor's top-to-bottom gradient of the two card colours; the
        // outline is edge dp wide, 2dp by default.
        shape = GradientDrawable.RECTANGLE
        setStroke(dp(edge), line)
    }

/** The former silver card, now flat; [raised] adds a 2dp lip under it. */
internal fun Context.machineCard(raised: Boolean): Drawable {
    val card = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(K.CARD_TOP, K.CARD_BOT)).apply {
        shape = GradientDrawable.RECTANGLE
        setStroke(dp(2f), K.CARD_LINE)
    }
    // Not raised: the plain card is returned.
    if (!raised) return card
    val lip = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(K.SILVER_DEEP) }
    // Layer 1 is the card, inset 2dp at its bottom, so the lip layer behind it shows as a 2dp
    // strip underneath.
    return LayerDrawable(arrayOf<Drawable>(lip, card)).apply { setLayerInset(1, 0, 0, 0, dp(2f)) }
}

internal fun cardShadow(v: View, level: Int) {
    // Elevation is level in dp, and the outline follows the background drawable so the shadow
    // takes its square shape.
    v.elevation = v.dp(level.toFloat()).toFloat()
    v.outlineProvider = ViewOutlineProvider.BACKGROUND
}

internal fun boardGlowDrawable(): Drawable =
    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(K.BOARD_GLOW, K.BOARD))

/** Color.parseColor, or [fallback] for a null, blank or unreadable colour. */
internal fun parseColorSafe(s: String?, fallback: Int): Int {
    if (s.isNullOrBlank()) return fallback
    // Surrounding spaces are trimmed first, so " #FF0000 " parses; parse failures such as "#12"
    // throw and return fallback.
    return try { Color.parseColor(s.trim()) } catch (_: Exception) { fallback }
}

// ---- Touch -------------------------------------------------------------------

/** Press feedback only: shrinks a little while held. Clicks stay with the view's own listener. */
internal fun View.pressable() {
    // A later setOnTouchListener on the same view replaces this listener.
    setOnTouchListener { v, e ->
        when (e.actionMasked) {
            // Down shrinks to 97% over 80ms; up or cancel animates back to full size.
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
        }
        // Returning false leaves the event to the view's own click and scroll handling.
        false
    }
}

@JvmName("pressableOf")
internal fun pressable(v: View) = v.pressable()

// ---- Buttons -----------------------------------------------------------------

/** Small button; "default" is ink with a white label, "white" is white with an ink label. The caller sets the click. */
internal fun Context.btn(label: String, style: String, small: Boolean): TextView {
    // Any style other than "white" gets the ink fill and white label; the outline is BTN_LINE
    // either way.
    val white = style == "white"
    return txt(label, if (small) 12.5f else 14f, if (white) K.INK else Color.WHITE, 800).apply {
        gravity = Gravity.CENTER
        background = pillBg(if (white) Color.WHITE else K.BTN_BG, K.BTN_LINE, this@btn)
        // Small: 12dp by 7dp padding and 12.5sp text; regular: 18dp by 11dp and 14sp.
        if (small) setPadding(dp(12f), dp(7f), dp(12f), dp(7f)) else setPadding(dp(18f), dp(11f), dp(18f), dp(11f))
        pressable()
    }
}

/** Full call to action: "red", "black", or the "white" ghost. */
internal fun Context.ctaBtn(label: String, style: String, onClick: () -> Unit): TextView {
    // Unknown styles fall to ink; "red" uses the same colour for fill and outline so it reads as
    // solid.
    val (fill, line, ink) = when (style) {
        "red" -> Triple(K.RED, K.RED, Color.WHITE)
        "white" -> Triple(Color.WHITE, K.INK, K.INK)
        else -> Triple(K.INK, K.INK, Color.WHITE)
    }
    return txt(label, 14.5f, ink, 800).apply {
        gravity = Gravity.CENTER
        background = pillBg(fill, line, this@ctaBtn)
        setPadding(dp(16f), dp(14f), dp(16f), dp(14f))
        setOnClickListener { onClick() }
        pressable()
    }
}

/** Square icon button with a ~20dp ink glyph. */
internal fun Context.iconBtn(res: Int, sizeDp: Float = 36f): ImageView = ImageView(this).apply {
    setImageResource(res)
    scaleType = ImageView.ScaleType.FIT_CENTER
    // Padding centres a 20dp glyph in the square: 36dp gives 8dp per side, 30dp gives 5dp, and
    // sizes under 20dp clamp to 0.
    val pad = dp(((sizeDp - 20f) / 2f).coerceAtLeast(0f))
    setPadding(pad, pad, pad, pad)
    setColorFilter(K.INK)
    isClickable = true
    pressable()
    layoutParams = ViewGroup.MarginLayoutParams(dp(sizeDp), dp(sizeDp))
}

internal fun Context.joinBtn(label: String, primary: Boolean, onClick: () -> Unit): TextView =
    txt(label, 13f, if (primary) Color.WHITE else K.INK, 800).apply {
        gravity = Gravity.CENTER
        // Primary is solid red with a white label; otherwise white with an ink outline and ink
        // label.
        background = if (primary) pillBg(K.RED, K.RED, this@joinBtn) else pillBg(Color.WHITE, K.INK, this@joinBtn)
        setPadding(dp(16f), dp(8f), dp(16f), dp(8f))
        setOnClickListener { onClick() }
        pressable()
    }

// ---- Inputs ------------------------------------------------------------------

internal fun Context.field(hint: String, text: String = "", multiline: Boolean = false): EditText = EditText(this).apply {
    background = pillBg(K.FIELD_BG, K.FIELD_LINE, this@field)
    textSize = 14.5f
    setTextColor(K.INK)
    typeface = K.tf(500)
    this.hint = hint
    setHintTextColor(K.FAINT)
    setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
    layoutParams = LL(MATCH, WRAP)
    // Multiline fields start three lines tall with text at the top-start; single-line fields stop
    // at one line.
    if (multiline) {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 3
        gravity = Gravity.TOP or Gravity.START
    } else {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        maxLines = 1
    }
    // Pre-fills the field, as Rename does with the current squad name.
    setText(text)
}

/** Search row: child 0 is the glyph, child 1 the EditText. */
internal fun Context.searchBarField(hint: String): Pair<LinearLayout, EditText> {
    val bar = row().apply {
        gravity = Gravity.CENTER_VERTICAL
        background = pillBg(Color.WHITE, K.INK, this@searchBarField)
        setPadding(dp(12f), dp(9f), dp(12f), dp(9f))
    }
    bar.addView(ImageView(this).apply {
        setImageResource(R.drawable.press_nav_search)
        setColorFilter(K.MUT)
        layoutParams = LL(dp(18f), dp(18f))
    })
    val et = EditText(this).apply {
        // Removing the EditText's own background leaves the bar's outline as the only frame.
        background = null
        setPadding(0, 0, 0, 0)
        textSize = 14f
        setTextColor(K.INK)
        this.hint = hint
        setHintTextColor(K.FAINT)
        inputType = InputType.TYPE_CLASS_TEXT
        maxLines = 1
        // Width 0 with weight 1 fills the rest of the row after the 18dp glyph.
        layoutParams = LL(0, WRAP, 1f).apply { marginStart = dp(8f) }
    }
    bar.addView(et)
    return bar to et
}

/** Segmented choice in ink: the selected cell is filled. Callers repaint from [onPick]. */
internal fun Context.segRow(labels: List<String>, selected: Int, onPick: (Int) -> Unit): LinearLayout {
    val seg = row().apply { background = pillBg(Color.WHITE, K.INK, this@segRow) }
    labels.forEachIndexed { i, t ->
        if (i > 0) seg.addView(View(this).apply { background = ColorDrawable(K.INK); layoutParams = LL(dp(2f), MATCH) })
        val on = i == selected
        val cell = col().apply {
            gravity = Gravity.CENTER
            // Only the selected cell is filled; tapping does not restyle it, so callers rebuild
            // the row from onPick.
            if (on) background = ColorDrawable(K.INK)
            setPadding(dp(1f), dp(10f), dp(1f), dp(10f))
            layoutParams = LL(0, MATCH, 1f)
            isClickable = true
        }
        cell.addView(txt(t, 12.5f, if (on) Color.WHITE else K.MUT, 700).apply { maxLines = 1; gravity = Gravity.CENTER })
        // The haptic tick runs before onPick.
        cell.setOnClickListener { K.tickHaptic(cell); onPick(i) }
        seg.addView(cell)
    }
    return seg
}

// ---- Blocks ------------------------------------------------------------------

internal fun Context.kvRow(iconRes: Int, key: String, value: String): LinearLayout = row().apply {
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, dp(4f), 0, 0)
    addView(ImageView(this@kvRow).apply {
        setImageResource(iconRes)
        setColorFilter(K.MUT)
        layoutParams = LL(dp(15f), dp(15f)).apply { marginEnd = dp(6f) }
    })
    addView(txt(key, 12f, K.MUT, 600))
    // The value sits 6dp after the muted key, with the 15dp icon leading.
    addView(txt(value, 12.5f, K.INK, 700).apply { layoutParams = LL(WRAP, WRAP).apply { marginStart = dp(6f) } })
}

/** Up to three value-over-label blocks on a card. Pairs are value to label. */
internal fun Context.statGrid(blocks: List<Pair<String, String>>): LinearLayout = row().apply {
    background = pressCard()
    setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
    blocks.forEachIndexed { i, (value, label) ->
        if (i > 0) addView(View(this@statGrid).apply { background = ColorDrawable(K.HAIRLINE); layoutParams = LL(dp(1f), MATCH) })
        addView(col().apply {
            gravity = Gravity.CENTER
            // Each block gets weight 1, so n blocks split the card width equally.
            layoutParams = LL(0, WRAP, 1f)
            addView(txt(value, 20f, K.INK, 800).apply { gravity = Gravity.CENTER })
            addView(txt(label.uppercase(), 9.5f, K.MUT, 800, 0.12f).apply { gravity = Gravity.CENTER })
        })
    }
}

/** An empty seat beside the round avatars: a dashed ring. */
internal fun Context.emptySlot(sizeDp: Float): View = View(this).apply {
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.TRANSPARENT)
        // Dashed 2dp ring: 4dp dashes with 3dp gaps.
        setStroke(dp(2f), K.FAINT, dp(4f).toFloat(), dp(3f).toFloat())
    }
    layoutParams = ViewGroup.MarginLayoutParams(dp(sizeDp), dp(sizeDp))
}

internal fun Context.emptyStateKind(kind: String, title: String, sub: String): View = col().apply {
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(0, dp(24f), 0, dp(24f))
    layoutParams = LL(MATCH, WRAP)
    // An unknown kind gives 0, which skips the glyph and leaves title and subtitle.
    val glyph = when (kind) {
        "search" -> R.drawable.press_nav_search
        "members" -> R.drawable.press_nav_home
        "profile" -> R.drawable.pin_clip
        else -> 0
    }
    if (glyph != 0) addView(ImageView(this@emptyStateKind).apply {
        setImageResource(glyph)
        setColorFilter(K.FAINT)
        layoutParams = LL(dp(28f), dp(28f)).apply { bottomMargin = dp(8f) }
    })
    addView(txt(title, 16f, K.INK, 800).apply { gravity = Gravity.CENTER })
    addView(txt(sub, 12.5f, K.MUT, 400).apply {
        gravity = Gravity.CENTER
        layoutParams = LL(WRAP, WRAP).apply { topMargin = dp(4f) }
    })
}

/** Round avatar: photo when there is one, else the user's colour and first letter; optional presence dot. */
internal fun Context.avatar(u: User?, sizeDp: Float, presenceDot: String? = null): FrameLayout {
    val size = dp(sizeDp)
    val f = FrameLayout(this).apply { layoutParams = ViewGroup.MarginLayoutParams(size, size) }
    f.background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // No user gives a faint disc; an unreadable avatarColor falls back to red.
        setColor(if (u == null) K.FAINT else parseColorSafe(u.avatarColor, K.RED))
    }
    // The letter is 0.42 of the dp size in sp, e.g. 17.64sp on a 42dp avatar; the photo is added
    // after it, so it covers the letter when avatarUrl is set.
    if (u != null) {
        // Falls back to 'K' when there is no display name, as the top avatar does.
        f.addView(txt((u.displayName.firstOrNull()?.uppercaseChar() ?: 'K').toString(), sizeDp * 0.42f, Color.WHITE, 800).apply {
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
        })
        if (u.avatarUrl != null) f.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // An oval outline with clipToOutline crops the square photo to a circle.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) { outline.setOval(0, 0, view.width, view.height) }
            }
            clipToOutline = true
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
            Img.load(this, u.avatarUrl)
        })
    }
    // Any other key, including null, draws no dot.
    val dotColor = when (presenceDot) {
        "online" -> K.GREEN
        "booth" -> K.RED
        "dnd" -> K.INK
        "idle" -> K.FAINT
        else -> null
    }
    if (dotColor != null) {
        // The dot is 30% of the pixel size: a 42dp avatar at density 2 is 84px, giving a 25px dot
        // pinned bottom-end with a white 2dp ring.
        val d = (size * 0.3f).roundToInt()
        f.addView(View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(dotColor)
                setStroke(dp(2f), Color.WHITE)
            }
            layoutParams = FrameLayout.LayoutParams(d, d, Gravity.BOTTOM or Gravity.END)
        })
    }
    return f
}

// ---- Pull to refresh ---------------------------------------------------------

/** Wraps [scroll]; a downward drag of 72dp from the top calls [onPull], which calls done when the refresh ends. */
internal fun Context.pullWrap(scroll: View, onPull: (done: () -> Unit) -> Unit): View {
    val wrap = FrameLayout(this).apply { layoutParams = ViewGroup.LayoutParams(MATCH, MATCH) }
    wrap.addView(scroll, FrameLayout.LayoutParams(MATCH, MATCH))
    val ind = txt("Refreshing…", 11.5f, K.MUT, 700).apply {
        background = pillBg(Color.WHITE, K.INK, this@pullWrap)
        setPadding(dp(10f), dp(5f), dp(10f), dp(5f))
        visibility = View.GONE
        layoutParams = FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(8f) }
    }
    wrap.addView(ind)
    // Drag needed to refresh: 72dp, e.g. 144px at density 2.
    val need = dp(72f)
    var tracking = false
    var startY = Float.NaN
    // Gesture state for this wrapper only, shared across events by the listener below.
    var running = false
    scroll.setOnTouchListener { _, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracking = true
                // A start point is kept only if the view is already at the top; NaN disables the
                // pull for the rest of the gesture.
                startY = if (!scroll.canScrollVertically(-1)) e.rawY else Float.NaN
            }
            MotionEvent.ACTION_MOVE -> {
                // A child may have taken the DOWN; the gesture then starts at the first MOVE seen.
                if (!tracking) {
                    tracking = true
                    startY = if (!scroll.canScrollVertically(-1)) e.rawY else Float.NaN
                }
                // Fires once per gesture: with startY 300 and need 144, at rawY 444; running
                // blocks a second refresh until done.
                if (!startY.isNaN() && !running && e.rawY - startY >= need) {
                    running = true; startY = Float.NaN
                    ind.visibility = View.VISIBLE
                    // The done callback hides the indicator and clears running.
                    onPull { ind.visibility = View.GONE; running = false }
                }
            }
            // Release or cancel resets tracking so the next DOWN or MOVE starts afresh.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { tracking = false; startY = Float.NaN }
        }
        // Never consumes the event, so the scroll view still scrolls normally.
        false
    }
    return wrap
}
