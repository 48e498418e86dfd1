/*
 * Draws a red circular ring whose thickness, opacity and glow follow a smoothed copy of the voice
 * level. The caller sets level and calls tick on each frame; tick eases the private shown value
 * toward level and requests a redraw, and onDraw renders only from shown. Unlike the tile ring, it
 * stays faintly visible when silent.
 */
package com.mibevan.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Speak ring around an avatar — a red ring that swells and glows with the voice level. */
class SpeakRingView(ctx: Context) : View(ctx) {
    var level: Float = 0f          // 0..1
    private var shown = 0f
    private var lastTick = System.currentTimeMillis()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    fun tick() {
        val now = System.currentTimeMillis()
        // The gap is capped at 50 ms so a stall cannot cause a jump; with dt 50 a rise covers
        // 50/60 of the remaining gap, while a fall drops a fixed 50/240, about 0.21, so 1 to 0
        // takes about 240 ms of ticks.
        val dt = (now - lastTick).coerceAtMost(50)
        lastTick = now
        // rise fast, fall slow
        shown = if (level > shown) (shown + (dt / 60f) * (level - shown)).coerceAtMost(level)
                else (shown - dt / 240f).coerceAtLeast(level)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        // The inset and stroke width are both this value: 2 dp when silent, rising to 4 dp at full
        // level.
        val extra = (2f + shown * 2f) * d
        val rect = RectF(extra, extra, width - extra, height - extra)
        p.style = Paint.Style.STROKE
        p.strokeWidth = extra
        // Alpha goes from 90 when silent to 255 at full level, and the glow radius and alpha scale
        // from zero with shown.
        val a = (90 + 165 * shown).toInt().coerceIn(0, 255)
        p.color = Color.argb(a, 0xFF, 0x3B, 0x30)   // red
        p.setShadowLayer(8 * d * shown, 0f, 0f, Color.argb((0xA0 * shown).toInt(), 0xFF, 0x3B, 0x30))
        c.drawArc(rect, 0f, 360f, false, p)
        p.clearShadowLayer()   // reset the glow after drawing
    }
}
