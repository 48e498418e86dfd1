package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Hub administration screens that sit beside SAdmin.kt: members menu and sheets, roles,
// leave. Invites list, join requests, safety, mod log, standings and hub stats are in SAdminTools.kt.

// --- Hub settings: cell and chip clicks ---

internal fun handleClick0(ref: Ref.ObjectRef<*>, index: Int, container: LinearLayout, activity: MainActivity, position: Int, view: View) {
    TODO("admin")
}

internal fun handleClick6(items: List<*>, key: String, container: LinearLayout, activity: MainActivity, input: EditText, label: TextView, selected: Set<*>, ref: Ref.ObjectRef<*>, view: View) {
    TODO("admin")
}

// --- Members ---

internal fun membersScreenPaint(box: LinearLayout, searchF: EditText, allMembers: Ref.ObjectRef<List<JSONObject>>, ctx: MainActivity, b: Board, activity: MainActivity, loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>) {
    TODO("admin")
}

internal fun handleClick8(board: Board, json: JSONObject, flag: Boolean, activity: MainActivity, user: User, ref: Ref.ObjectRef<*>, view: View) {
    TODO("admin")
}

internal fun MainActivity.memberRow(av: View, name: String, meta: String, pill: String?, pillOn: Boolean, trailing: View?): LinearLayout {
    TODO("admin")
}

internal fun muteOneHour(board: Board, user: User, activity: MainActivity, loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>): () -> Unit {
    TODO("admin")
}

internal fun assignRoleSheet(activity: MainActivity, board: Board, mj: JSONObject, onDone: () -> Unit) {
    TODO("admin")
}

internal fun memberNoteSheet(activity: MainActivity, board: Board, mj: JSONObject, onDone: () -> Unit) {
    TODO("admin")
}

// --- Roles ---

// One entry per officer tool: key to "Label: description". The server stores and checks the same keys.
internal val PERM_MENU: List<Pair<String, String>> = listOf(
    "invite" to "Invites: make and revoke invite codes",
    "requests" to "Join requests: let people in or turn them down",
    "notes" to "Notes: write notes and tags on members",
    "mute" to "Mute: mute and unmute members",
    "remove" to "Remove and ban: remove members or ban them from the hub",
    "reports" to "Reports: resolve or dismiss reports",
    "log" to "Mod log: read the mod log",
    "stats" to "Hub stats: see stats and export the member list",
)

internal fun MainActivity.rolesScreen(b: Board): View {
    TODO("admin")
}

internal fun MainActivity.roleEditScreen(b: Board, role: JSONObject?): View {
    TODO("admin")
}

// --- Leave / delete ---

internal fun leaveDeleteAfterLeave(activity: MainActivity, board: Board) {
    TODO("admin")
}

internal fun leaveDeleteScreenAfterLeave(activity: MainActivity, board: Board) {
    TODO("admin")
}

// The leave result under the name the hand-over callback uses.
internal typealias LeaveRequestCallback = LeaveResultCallback
