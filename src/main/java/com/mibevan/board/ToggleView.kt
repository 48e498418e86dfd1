/*
 * Draws a fixed-size square switch that flips on each click, animates its knob over 120 ms and
 * reports the new state through onChange. The animation needs no animator: onDraw works out
 * progress from the click time and keeps posting redraws every 16 ms until it finishes.
 */
package com.mibevan.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class ToggleView(ctx: Context, initial: Boolean, val onChange: (Boolean) -> Unit) : View(ctx) {
    var on = initial
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * animFrom and animTo are knob positions, with 0 meaning off and 1 meaning on; while they are
     * equal, no animation runs.
     */
    private var animFrom = if (initial) 1f else 0f
    private var animTo = animFrom
    private var animStart = 0L

    init {
        isClickable = true
        setOnClickListener {
            on = !on
            // The new animation starts from the previous target rather than the current knob
            // position, so a second tap mid-animation makes the knob jump.
            animFrom = animTo; animTo = if (on) 1f else 0f
            animStart = System.currentTimeMillis()
            invalidate()
            // The callback runs on every click, after the local state and animation are updated.
            onChange(on)
        }
    }

    override fun onMeasure(w: Int, h: Int) {
        // The parent's measure spec is ignored, so the view is always 48 by 27 dp.
        setMeasuredDimension(dp(48f), dp(27f))
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        var t = animTo
        if (animFrom != animTo) {
            // For example, 60 ms after a click f is 0.5, and from 120 ms on it stays at 1, which
            // stops the redraw loop.
            val f = ((System.currentTimeMillis() - animStart) / 120f).coerceIn(0f, 1f)
            t = animFrom + (animTo - animFrom) * f
            if (f < 1f) postInvalidateDelayed(16)
        }
        val track = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // The track and knob colors swap once the knob passes halfway.
        p.color = if (t > 0.5f) K.INK else Color.WHITE
        c.drawRect(track, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 2f * d; p.color = K.INK
        c.drawRect(RectF(d, d, width - d, height - d), p)
        p.style = Paint.Style.FILL
        p.color = if (t > 0.5f) Color.WHITE else K.INK
        val knob = 19f * d
        // The knob slides from 2 dp at t 0 to width minus 2 dp minus the knob at t 1, which is 27
        // dp at the measured 48 dp width.
        val kx = 2f * d + (width - 4f * d - knob) * t
        c.drawRect(RectF(kx, (height - knob) / 2, kx + knob, (height + knob) / 2), p)
    }
}
