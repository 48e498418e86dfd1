package com.mibevan.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** A vertical line drawn down the middle of the view */
class StitchView(ctx: Context) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = K.INK }

    override fun onDraw(c: Canvas) {
        // Width is set in pixels at draw time. The line is centred on x, so half of the stroke
        // lies on each side.
        p.strokeWidth = dp(3f).toFloat()
        val x = width / 2f
        c.drawLine(x, 0f, x, height.toFloat(), p)
    }
}
