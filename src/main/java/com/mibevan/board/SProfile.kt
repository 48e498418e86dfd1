package com.mibevan.board

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** Someone's profile, or mine when [userId] is my id. */
internal fun profileScreen(a: MainActivity, userId: String): View {
    TODO("account")
}

/** The Follow and friend buttons of someone's profile. */
internal object ProfileScreenHelpers {
    fun paintFollow(
        followRow: LinearLayout,
        followBtn: Ref.ObjectRef<LinearLayout?>,
        ctx: MainActivity,
        following: Ref.BooleanRef,
        user: User,
        profileScreen: MainActivity,
    ) {
        TODO("account")
    }

    fun paintFriend(
        friendRow: LinearLayout,
        friendState: Ref.ObjectRef<String?>,
        ctx: MainActivity,
        user: User,
        profileScreen: MainActivity,
    ) {
        TODO("account")
    }
}

/** Edit profile: photo, banner, name, bio, playing now, status. */
internal fun MainActivity.editProfileScreen(): View {
    TODO("account")
}

/** Asks why, then reports [targetId] of [kind]. */
internal fun reportSheet(a: MainActivity, kind: String, targetId: String) {
    TODO("account")
}

/** Account: password, sessions, sign out, delete account. */
internal fun accountScreen(a: MainActivity): View {
    TODO("account")
}

/** Corkly Plus. */
internal fun plusScreen(a: MainActivity): View {
    TODO("account")
}

/** Fills the Plus box: on Plus, checkout, or payments not live yet. */
internal fun renderPlus(activity: MainActivity, box: LinearLayout, configured: Boolean) {
    TODO("account")
}
