/*
 * Draws a full track circle and then, when pct is non-null, an ink arc over it, in a square view
 * sized to sizeDp.
 */
package com.mibevan.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** A thin track ring and, given a pct, a square-capped progress arc from 12 o'clock. */
class RingView(ctx: Context, private val pct: Int?, private val sizeDp: Float = 64f) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onMeasure(w: Int, h: Int) { val s = dp(this, sizeDp); setMeasuredDimension(s, s) }
    override fun onDraw(c: Canvas) {
        val sw = 3.5f * resources.displayMetrics.density
        // Insetting by the stroke width keeps the stroke, which is centred on the oval, inside the
        // view.
        val oval = RectF(sw, sw, width - sw, height - sw)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = sw; paint.color = K.TRACK
        paint.strokeCap = Paint.Cap.SQUARE
        c.drawArc(oval, 0f, 360f, false, paint)
        if (pct != null) {
            paint.color = K.INK
            // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise, so pct 25 gives a
            // 90-degree arc.
            c.drawArc(oval, -90f, 360f * pct / 100f, false, paint)
        }
    }
}
