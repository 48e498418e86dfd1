/*
 * Draws a red rectangular speak ring for tiles, using the same fast-rise, slow-fall easing as the
 * circular ring. The caller sets level and calls tick each frame, and onDraw renders from the
 * eased value. Nothing is drawn once the eased value is near zero.
 */
package com.mibevan.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** A square speak ring for tiles: red, sharp corners, fast rise and slow fall. */
class TileRingView(ctx: Context) : View(ctx) {
    var level: Float = 0f
    private var shown = 0f
    var cornerDp = 14f
    private var lastTick = System.currentTimeMillis()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    fun tick() {
        val now = System.currentTimeMillis()
        // Same 50 ms cap and rates as the circular ring: a rise covers dt/60 of the gap, and a
        // fall drops dt/240 per tick.
        val dt = (now - lastTick).coerceAtMost(50)
        lastTick = now
        shown = if (level > shown) (shown + (dt / 60f) * (level - shown)).coerceAtMost(level)
                else (shown - dt / 240f).coerceAtLeast(level)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (shown <= 0.01f) return          // silent = invisible
        val d = resources.displayMetrics.density
        // The stroke grows from 2 dp when quiet to 3.5 dp at full level.
        val stroke = (2f + shown * 1.5f) * d
        // The rectangle is inset by half the stroke so the whole stroke stays inside the view
        // bounds.
        val rect = RectF(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        p.style = Paint.Style.STROKE; p.strokeWidth = stroke
        // Alpha runs from 120 at near silence to 255 at full level.
        p.color = Color.argb((120 + 135 * shown).toInt().coerceIn(0, 255), 0xFF, 0x3B, 0x30)  // red
        p.setShadowLayer(9 * d * shown, 0f, 0f, Color.argb((0x96 * shown).toInt(), 0xFF, 0x3B, 0x30))
        c.drawRect(rect, p)
        p.clearShadowLayer()
    }
}
