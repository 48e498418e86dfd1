package com.mibevan.board

import android.widget.TextView
import kotlin.jvm.internal.Ref

class EditStartsListener(
    private val editStartsAt: Ref.LongRef,
    private val timeText: TextView
) : (Long) -> Unit {
    /**
     * Keeps the picked millis and shows its label with the device's zone appended.
     */
    override fun invoke(ms: Long) {
        editStartsAt.element = ms
        timeText.setText(K.dayTime(ms) + " " + K.zone(ms))
    }
}
