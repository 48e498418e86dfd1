package com.mibevan.board

import android.view.View
import kotlin.jvm.internal.Ref

// The hub feed tab, the open-callouts screen (claims across hubs) and the pin picker that sends
// one of this hub's pins by DM.

// --- Feed tab ---

internal fun feedScreen(activity: MainActivity): View {
    TODO("feed")
}

// --- Open callouts ---

internal fun MainActivity.openCalloutsScreen() {
    TODO("feed")
}

internal fun claimFlow(activity: MainActivity, loadOpenRef: Ref.ObjectRef<() -> Unit>, pin: Pin, boardId: String, boardName: String) {
    TODO("feed")
}

internal fun doClaim(pin: Pin, activity: MainActivity, loadOpenRef: Ref.ObjectRef<() -> Unit>) {
    TODO("feed")
}

// --- Send a pin by DM ---

internal fun sendPinPickerSheet(activity: MainActivity, user: User) {
    TODO("feed")
}
