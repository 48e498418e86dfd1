/*
 * Stores the picked millis in startsAt before repainting day and time, since paintWhen is handed
 * that same ref.
 */
package com.mibevan.board

import android.widget.TextView
import kotlin.jvm.internal.Ref

class WhenListener(
    private val startsAt: Ref.LongRef,
    private val day: TextView,
    private val time: TextView
) : (Long) -> Unit {
    override fun invoke(ms: Long) {
        startsAt.element = ms
        paintWhen(day, startsAt, time)
    }
}
