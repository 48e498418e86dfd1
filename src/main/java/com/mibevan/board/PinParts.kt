package com.mibevan.board

import android.view.View
import android.widget.LinearLayout

// Parts of the pin cards: game-night states and marquee time block, poll rows, clip thumbnail.

// Public: gnState in PinCard.kt returns it.
enum class GnState { NONE, FUTURE, SOON, TODAY, LIVE, SETTLED }

internal class GnTimeBlock(ctx: MainActivity, pin: Pin) : LinearLayout(ctx) {
    init {
        TODO("feed")
    }
}

internal fun MainActivity.pollRows(pin: Pin, paper: Boolean, myId: String, onVote: (Int) -> Unit): View {
    TODO("feed")
}

internal fun MainActivity.clipThumb(heightDp: Float, title: String, duration: String?): View {
    TODO("feed")
}
