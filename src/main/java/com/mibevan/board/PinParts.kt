/*
 * Builds reusable pieces of the pin cards: the game-night time block, the poll option rows and the
 * clip thumbnail. Each reads pin data through gnWindowMs, gnState and pollOptionTexts and takes
 * the current time once while building, so none of the views updates itself; a caller must rebuild
 * them to show a new state. pollRows leaves voting to the onVote callback it is given.
 */
package com.mibevan.board

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

// Parts of the pin cards: game-night states and marquee time block, poll rows, clip thumbnail.

// Public: gnState in PinCard.kt returns it.
enum class GnState { NONE, FUTURE, SOON, TODAY, LIVE, SETTLED }

/**
 * Builds its children once in init against the time of construction, so the live state or
 * countdown stays fixed until the block is rebuilt.
 */
internal class GnTimeBlock(ctx: MainActivity, pin: Pin) : LinearLayout(ctx) {
    init {
        orientation = VERTICAL
        val now = System.currentTimeMillis()
        // s and e are the window's start and end in ms.
        val (s, e) = gnWindowMs(pin.data)
        val st = gnState(pin, now)
        // A live night shows a red dot with "LIVE NOW" and its end time; otherwise the day word
        // and start time, with a countdown only for TODAY or SOON.
        if (st == GnState.LIVE) {
            addView(ctx.row().apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(View(ctx).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(K.RED) } },
                    LL(ctx.dp(8f), ctx.dp(8f)).apply { marginEnd = ctx.dp(6f) })
                addView(ctx.txt("LIVE NOW", 12f, K.RED, 800, .14f))
            })
            addView(ctx.txt("Until " + K.clockTime(e) + " " + K.zone(e), 12.5f, K.MUT, 600))
        } else {
            addView(ctx.txt(gnDayWord(s, now).uppercase(), 11f, K.RED, 800, .16f))
            addView(ctx.txt(K.clockTime(s) + " " + K.zone(s), 22f, K.INK, 800))
            if (st == GnState.TODAY || st == GnState.SOON) addView(ctx.txt(gnCountdownText(s, now), 12.5f, K.MUT, 600))
        }
    }
}

internal fun MainActivity.pollRows(pin: Pin, paper: Boolean, myId: String, onVote: (Int) -> Unit): View {
    val box = col()
    val texts = pollOptionTexts(pin)
    val res = pin.j.a("results").objs()
    // Results are matched to options by index; a missing entry counts as 0 votes.
    fun votes(i: Int) = res.getOrNull(i)?.i("votes") ?: 0
    // The total sums only the indexes that have option text, so extra results are ignored.
    val total = texts.indices.sumOf { votes(it) }
    val closed = pin.status == "closed"
    val ink = if (paper) K.PAPER_INK else K.INK
    val mut = if (paper) K.PAPER_MUT else K.MUT
    texts.forEachIndexed { i, option ->
        val mine = res.getOrNull(i)?.a("users")?.strings()?.contains(myId) == true
        val v = votes(i)
        box.addView(FrameLayout(this).apply {
            background = pillBg(Color.TRANSPARENT, ink, this@pollRows)
            addView(row().apply {
                // Layout weights split the bar: 3 of 12 votes gives weights 3 and 9, filling a
                // quarter; with no votes both weights are 0.
                addView(View(this@pollRows).apply { background = ColorDrawable(if (mine) K.RED else K.TRACK) }, LL(0, MATCH, v.toFloat()))
                addView(View(this@pollRows), LL(0, MATCH, (total - v).toFloat()))
            }, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(row().apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12f), 0, dp(12f), 0)
                addView(txt(option, 13.5f, ink, if (mine) 800 else 600), LL(0, WRAP, 1f))
                // Integer percentage, truncated: 1 of 3 shows 33%; no votes shows 0% instead of
                // dividing by zero.
                addView(txt("${if (total > 0) v * 100 / total else 0}%", 12.5f, mut, 700))
            }, FrameLayout.LayoutParams(MATCH, MATCH))
            // A closed poll draws its rows without a click listener.
            if (!closed) setOnClickListener { onVote(i) }
        }, LL(MATCH, dp(38f)).apply { bottomMargin = dp(6f) })
    }
    box.addView(txt(plural(total, "vote") + if (closed) " · closed" else "", 11.5f, mut, 600))
    return box
}

/**
 * A fixed-height dark tile with a centred play sign, the title cut to one line at the bottom start
 * and, when given, a red duration badge at the bottom end.
 */
internal fun MainActivity.clipThumb(heightDp: Float, title: String, duration: String?): View = FrameLayout(this).apply {
    background = ColorDrawable(K.INK)
    layoutParams = LinearLayout.LayoutParams(MATCH, dp(heightDp))
    addView(txt("▶", 30f, Color.WHITE, 800), FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
    addView(ellipsizeOneLine(txt(title, 13f, Color.WHITE, 700)).apply { setPadding(dp(10f), dp(10f), dp(10f), dp(10f)) },
        FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.START))
    if (duration != null) addView(txt(duration, 11f, Color.WHITE, 800).apply {
        background = ColorDrawable(K.RED)
        setPadding(dp(6f), dp(3f), dp(6f), dp(3f))
    }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.END).apply { setMargins(dp(10f), dp(10f), dp(10f), dp(10f)) })
}
