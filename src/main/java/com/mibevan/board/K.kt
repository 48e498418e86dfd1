package com.mibevan.board

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs

/**
 * Shared design primitives: palette, bundled fonts, UI sounds, haptics and time formatting.
 */
object K {
    /** Where the server is: the system property corkly.origin, else the app's own origin. */
    val ORIGIN: String = System.getProperty("corkly.origin") ?: "https://app.example"
    val API = "$ORIGIN/api"

    val BOARD = Color.parseColor("#FFFFFF")          // pure white board
    val BOARD_GLOW = Color.parseColor("#FFFFFF")     // flat — no coloured wash
    val INK = Color.parseColor("#0A0A0A")            // primary type (high contrast on white)
    val MUT = Color.parseColor("#5A5A5A")            // secondary type
    val FAINT = Color.parseColor("#9A9A9A")

    // ── cards are flat, pure white ──────
    val CARD_TOP = Color.parseColor("#FFFFFF")
    val CARD_BOT = Color.parseColor("#FFFFFF")
    val CARD_LINE = Color.parseColor("#0A0A0A")

    // "silver" names kept; now flat monochrome (no colour)
    val SILVER_HI = Color.parseColor("#0A0A0A")
    val SILVER = Color.parseColor("#5A5A5A")
    val SILVER_MID = Color.parseColor("#9A9A9A")
    val SILVER_DEEP = Color.parseColor("#0A0A0A")
    val PAPER_TOP = Color.parseColor("#FFFFFF")
    val PAPER_BOT = Color.parseColor("#FFFFFF")
    val PAPER_LINE = Color.parseColor("#0A0A0A")
    val PAPER_INK = Color.parseColor("#0A0A0A")
    val PAPER_MUT = Color.parseColor("#5A5A5A")
    val RED = Color.parseColor("#FF3B30")
    val RED_BRIGHT = Color.parseColor("#FF3B30")
    val RED_DEEP = Color.parseColor("#FF3B30")
    val RED_LIGHT = Color.parseColor("#FF3B30")

    val TAB_OFF = Color.parseColor("#9A9A9A")
    val TAB_BG = Color.parseColor("#0A0A0A")
    val TAB_LINE = Color.parseColor("#0A0A0A")
    val FIELD_BG = Color.parseColor("#FFFFFF")        // field well: pure white
    val FIELD_LINE = Color.parseColor("#0A0A0A")
    val TRACK = Color.parseColor("#E4E4E4")
    val BTN_BG = Color.parseColor("#0A0A0A")
    val BTN_LINE = Color.parseColor("#0A0A0A")
    val SHEET_TOP = Color.parseColor("#FFFFFF")
    val SHEET_BOT = Color.parseColor("#FFFFFF")
    val HAIRLINE = Color.parseColor("#E1E1E1")
    val CHIP_BG = Color.parseColor("#FFFFFF")
    val CHIP_LINE = Color.parseColor("#0A0A0A")
    val GREEN = Color.parseColor("#FF3B30")               // (red)
    /**
     * Alpha 0x94 is 148/255, about 58% opacity of the INK colour.
     */
    val DIM = Color.argb(0x94, 0x0A, 0x0A, 0x0A)

    // ── typeface: bundled Inter, looked up by numeric weight ──────────────────
    private val fonts = HashMap<Int, Typeface>()

    fun initFonts(ctx: Context) {
        // Only the first call loads. Later calls return immediately.
        if (fonts.isNotEmpty()) return
        val reg = loadFont(ctx, "Inter-Regular.ttf") ?: Typeface.SANS_SERIF
        fonts[400] = reg
        fonts[500] = loadFont(ctx, "Inter-Medium.ttf") ?: reg
        fonts[600] = loadFont(ctx, "Inter-SemiBold.ttf") ?: reg
        // The in-between weights 650, 750 and 850 reuse the face one step below them.
        fonts[650] = fonts[600]!!
        fonts[700] = loadFont(ctx, "Inter-Bold.ttf") ?: reg
        fonts[750] = fonts[700]!!
        fonts[800] = loadFont(ctx, "Inter-ExtraBold.ttf") ?: reg
        fonts[850] = fonts[800]!!
        // Black falls back to ExtraBold rather than Regular.
        fonts[900] = loadFont(ctx, "Inter-Black.ttf") ?: fonts[800]!!
    }

    private fun loadFont(ctx: Context, name: String): Typeface? = try {
        Typeface.createFromAsset(ctx.assets, "fonts/$name")
    } catch (_: Exception) { null }

    /** Typeface for a weight; falls back to system sans if fonts aren't loaded. */
    fun tf(weight: Int): Typeface =
        // nearest bundled Inter weight
        fonts[listOf(400, 500, 600, 700, 800, 900).minByOrNull { abs(it - weight) } ?: 400]
            ?: Typeface.SANS_SERIF

    /** Play a bundled UI sound from assets/sounds. Best-effort, never throws. */
    private var media: MediaPlayer? = null
    fun sound(ctx: Context, asset: String) {
        try {
            // Only one sound plays at a time. The previous player is released before a new one
            // starts.
            media?.release()
            val afd = ctx.assets.openFd("sounds/$asset")
            val mp = MediaPlayer()
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            // media is cleared only if this player is still current, so a newer player is not
            // dropped.
            mp.setOnCompletionListener { it.release(); if (media === it) media = null }
            mp.prepare(); media = mp; mp.start()
        } catch (_: Exception) { }
    }

    /** Short selection-change tick. */
    fun tickHaptic(v: View) {
        try {
            // A missing service or permission is swallowed.
            val vib = v.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vib.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) { }
    }

    fun relTime(ts: Long): String {
        // A timestamp in the future makes d negative, which yields "JUST NOW".
        val d = System.currentTimeMillis() - ts
        if (d < 60_000) return "JUST NOW"
        if (d < 3_600_000) return "${d / 60_000}M AGO"
        if (d < 86_400_000) return "${d / 3_600_000}H AGO"
        // 7 * 86_400_000 = 604,800,000 fits in an Int. For example, 90 minutes gives "1H AGO".
        // Anything older than a week gives an uppercased date such as "MAR 5".
        if (d < 7 * 86_400_000) return "${d / 86_400_000}D AGO"
        return SimpleDateFormat("MMM d", Locale.US).format(Date(ts)).uppercase(Locale.US)
    }

    fun clockTime(ts: Long): String = SimpleDateFormat("h:mm a", Locale.US).format(Date(ts))
    // The device's zone at that moment, shown after such a time, e.g. PDT
    fun zone(ts: Long): String = SimpleDateFormat("z", Locale.US).format(Date(ts))
    // e.g. May 2026
    fun monthYear(ts: Long): String = SimpleDateFormat("MMM yyyy", Locale.US).format(Date(ts))
    fun dayMon(ts: Long): String = SimpleDateFormat("MMM d", Locale.US).format(Date(ts))   // Jun 12
    fun dayTime(ts: Long): String {                  // Today · 8:11 AM, Tomorrow · 8:11 AM or Thu · 8:11 AM
        val now = System.currentTimeMillis()
        val day = SimpleDateFormat("EEE", Locale.US).format(Date(ts))
        // Calendar days are compared as yyyyMMdd strings in the device's default time zone.
        val sameDay = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ts)) ==
            SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
        // Tomorrow is the calendar date of now + 24h. Any other date, past or future, shows the
        // weekday name.
        val tomorrow = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now + 86_400_000)) ==
            SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ts))
        return when { sameDay -> "Today · ${clockTime(ts)}"; tomorrow -> "Tomorrow · ${clockTime(ts)}"; else -> "$day · ${clockTime(ts)}" }
    }
}
