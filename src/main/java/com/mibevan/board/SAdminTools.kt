package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Hub administration tools beside SAdmin.kt: invites list, join requests, safety, mod log,
// standings, hub stats.

// --- Invites ---

internal fun invitesLoadList(board: Board, listBox: LinearLayout, ctx: MainActivity, activity: MainActivity, done: (() -> Unit)? = null) {
    TODO("admin")
}

// --- Join requests ---

internal fun MainActivity.applicationsScreen(b: Board): View {
    TODO("admin")
}

internal fun reloadApplications(board: Board, box: LinearLayout, ctx: MainActivity, activity: MainActivity, done: (() -> Unit)? = null) {
    TODO("admin")
}

// --- Safety ---

internal fun MainActivity.safetyScreen(): View {
    TODO("admin")
}

internal fun safetyScreenLoadQueue(cur: Board, qBox: LinearLayout, ctx: MainActivity, safetyScreen: MainActivity) {
    TODO("admin")
}

internal object SafetyQueueClicks {
    fun queueItemClicked(item: JSONObject, safetyScreen: MainActivity, board: Board, qBox: LinearLayout, ctx: MainActivity, view: View) {
        TODO("admin")
    }
}

internal fun safetyScreenLoadBlocks(blockBox: LinearLayout, ctx: MainActivity, safetyScreen: MainActivity) {
    TODO("admin")
}

// --- Mod log, standings, hub stats ---

internal fun MainActivity.modLogScreen(b: Board): View {
    TODO("admin")
}

internal fun MainActivity.standingsScreen(b: Board): View {
    TODO("admin")
}

internal fun MainActivity.hubStatsScreen(b: Board): View {
    TODO("admin")
}

internal fun fetchText(activity: MainActivity, path: String, cb: (String?, ApiException?) -> Unit) {
    TODO("admin")
}

internal fun copyMembers(activity: MainActivity, b: Board, text: String) {
    TODO("admin")
}

internal fun shareMembers(activity: MainActivity, text: String) {
    TODO("admin")
}
