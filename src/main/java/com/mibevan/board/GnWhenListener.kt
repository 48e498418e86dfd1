/*
 * Stores the picked millis in startsAt before repainting day and time, since paintGnWhen is handed
 * that same ref.
 */
package com.mibevan.board

import android.widget.TextView
import kotlin.jvm.internal.Ref

class GnWhenListener(
    private val startsAt: Ref.LongRef,
    private val day: TextView,
    private val time: TextView
) : (Long) -> Unit {
    override fun invoke(ms: Long) {
        startsAt.element = ms
        paintGnWhen(day, startsAt, time)
    }
}
