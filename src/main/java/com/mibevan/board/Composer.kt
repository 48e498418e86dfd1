package com.mibevan.board

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// New pin: the type sheet, the per-type form, and the form's time and photo rows.

internal fun composerSheet(activity: MainActivity) {
    TODO("feed")
}

internal fun composerFormScreen(activity: MainActivity, type: String): View {
    TODO("feed")
}

internal fun paintWhen(day: TextView, startsAt: Ref.LongRef, time: TextView) {
    TODO("feed")
}

internal fun paintGnWhen(day: TextView, startsAt: Ref.LongRef, time: TextView) {
    TODO("feed")
}

internal fun paintPhoto(photoBox: LinearLayout, pickedMediaUrl: Ref.ObjectRef<String?>, ctx: MainActivity, activity: MainActivity, pickedMediaName: Ref.ObjectRef<String?>, pickedMediaSize: Ref.LongRef) {
    TODO("feed")
}
