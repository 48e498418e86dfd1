package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

/** Messages tab: my squads, my direct conversations, "New message". */
internal fun messagesScreen(a: MainActivity): View {
    TODO("social")
}

/** Repaints the squad rows of the Messages tab when their signature changed. */
internal fun paintMessageSquads(activity: MainActivity, squadsSig: Ref.ObjectRef<String>, squadBox: LinearLayout, ctx: MainActivity) {
    TODO("social")
}

/** A thread: kind "dm" (id = the other user's id) or "squad" (id = the squad's id). */
internal fun dmThreadScreen(a: MainActivity, kind: String, id: String, title: String): View {
    TODO("social")
}

/** Loads a thread's messages and appends the ones not drawn yet. */
internal fun dmThreadScreenLoad(
    kind: String,
    id: String,
    renderedIds: Ref.ObjectRef<List<String>>,
    renderedPlaceholder: Ref.BooleanRef,
    col: LinearLayout,
    ctx: MainActivity,
    scroll: ScrollView,
    activity: MainActivity,
) {
    TODO("social")
}

/** New message: pick a friend, write the first message. */
internal fun MainActivity.newMessageScreen(): View {
    TODO("social")
}

/** Send on the new-message screen. */
internal fun onSocialClick9(
    input: EditText,
    activity: MainActivity,
    items: List<Any?>,
    sigRef: Ref.ObjectRef<Any?>,
    reply: EditText,
    container: LinearLayout,
    ctx: MainActivity,
    v: View?,
) {
    TODO("social")
}

/** People: friend requests, sent requests, friends, search. */
internal fun peopleScreen(a: MainActivity): View {
    TODO("social")
}

/** One person: avatar, name, presence, "Join room" when in one, then [trailing]. */
internal fun personRow(a: MainActivity, u: User, trailing: View?): View {
    TODO("social")
}

/** Alerts tab: notifications newest first, "Mark all read". */
internal fun notificationsScreen(a: MainActivity): View {
    TODO("social")
}

/** Loads the notifications into [box]. */
internal fun notificationsScreenLoad(box: LinearLayout, ctx: MainActivity, activity: MainActivity) {
    TODO("social")
}
