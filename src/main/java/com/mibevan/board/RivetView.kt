/*
 * Draws a small square steel dome whose radial gradient is rebuilt on each draw from the current
 * width.
 */
package com.mibevan.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/**
 * Side length in dp, used for both the measured width and height.
 */
private const val SIZE = 9f

/** A rivet: a small steel dome with a subtle highlight. */
class RivetView(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onMeasure(w: Int, h: Int) { val s = dp(this, SIZE); setMeasuredDimension(s, s) }
    override fun onDraw(c: Canvas) {
        val r = width / 2f
        // Placing the gradient centre up and left of the middle, running from white to mid and
        // then dark grey, puts the highlight at the top left.
        paint.shader = RadialGradient(r * 0.35f, r * 0.3f, r * 1.2f,
            intArrayOf(Color.WHITE, Color.parseColor("#9BA1AC"), Color.parseColor("#555B66")),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(r, r, r - 0.5f, paint)
    }
}
