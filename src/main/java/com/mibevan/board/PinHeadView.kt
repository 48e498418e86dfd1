/*
 * Draws a solid red disc in a square view sized to sizeDp, whatever the parent's measure
 * constraints are.
 */
package com.mibevan.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** A filled red pin-head disc. */
class PinHeadView(ctx: Context, private val sizeDp: Float = 26f) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onMeasure(w: Int, h: Int) { val s = dp(this, sizeDp); setMeasuredDimension(s, s) }
    override fun onDraw(c: Canvas) {
        paint.shader = null; paint.color = K.RED
        val r = width / 2f
        // Insetting the radius by one pixel keeps the anti-aliased edge inside the view.
        c.drawCircle(r, r, r - 1f, paint)
    }
}
