/*
 * Builds the hub administration views for members and roles and the steps after leaving a hub.
 * Screens fetch JSON through Api.request or take it from the caller, then clear and repaint a
 * LinearLayout from it. Row and menu clicks go through small action objects that hold the board,
 * the member's JSON and the shared loadFn box, so an action can reload the member list after it
 * finishes. Ref.ObjectRef boxes are the state shared between a painter and its callbacks: the
 * visibility choice, the loaded member list, the reload function and a sheet's dismiss function.
 */
package com.mibevan.board

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.mibevan.board.K.INK
import com.mibevan.board.K.MUT
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// Hub administration screens that sit beside SAdmin.kt: members menu and sheets, roles,
// leave. Invites list, join requests, safety, mod log, standings and hub stats are in SAdminTools.kt.

// --- Hub settings: cell and chip clicks ---

internal fun pickVisibility(ref: Ref.ObjectRef<String>, index: Int, container: LinearLayout, activity: MainActivity, position: Int, view: View) {
    // Index 0 picks public and any other index picks private; the chips are then repainted so they
    // show the new choice.
    ref.element = if (index == 0) "public" else "private"
    paintVisibility(container, ref, activity, position)
}

internal fun removeGame(items: MutableList<String>, key: String, container: LinearLayout, activity: MainActivity, input: EditText, label: TextView, selected: Set<String>, ref: Ref.ObjectRef<String>, view: View) {
    // MutableList.remove drops only the first entry equal to key, so a game listed twice keeps one
    // copy; the list is then repainted from what remains.
    items.remove(key)
    paintGames(container, items, activity, input, label, selected, ref)
}

// --- Members ---

internal fun membersScreenPaint(box: LinearLayout, searchF: EditText, allMembers: Ref.ObjectRef<List<JSONObject>>, ctx: MainActivity, b: Board, activity: MainActivity, loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>) = with(ctx) {
    // Reads whatever list the box holds now, so a caller that refills allMembers.element and
    // paints again sees the new members.
    val members = allMembers.element
    box.removeAllViews()
    val q = searchF.text.toString().trim()
    // A blank query shows everyone; otherwise it is a case-insensitive substring match on display
    // name or username, so "an" matches "Dana" or a username "ANTON".
    val shown = if (q.isBlank()) members else members.filter {
        User(it).displayName.contains(q, true) || User(it).username.contains(q, true)
    }
    fun section(title: String, list: List<JSONObject>) {
        // An empty group adds no title, so a hub with no officers shows no OFFICERS header at all.
        if (list.isEmpty()) return
        box.addView(sectionTitle(title).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(16f); bottomMargin = dp(2f) } })
        for (mm in list) {
            val u = User(mm); val role = mm.s("role", "member"); val banned = mm.i("banned") == 1; val mutedUntil = mm.l("muted_until")
            // A banned member gets " · banned"; muted with muted_until still ahead shows the end
            // time; muted with a past or zero muted_until shows a plain " · muted".
            val dispName = u.displayName + (if (banned) " · banned" else "") + (if (mm.b("muted") && mutedUntil > System.currentTimeMillis()) " · muted until ${K.clockTime(mutedUntil)}" else if (mm.b("muted")) " · muted" else "")
            var dots: View? = null
            // The menu dots appear only on another member's row, never on the owner's, and only
            // when the viewer's hub role is owner or officer.
            if (u.id != me?.id && role != "owner" && (b.role == "owner" || b.role == "officer")) {
                dots = iconBtn(R.drawable.ic_more_vertical, 30f).apply { setOnClickListener(MemberMenuClick(b, mm, banned, activity, u, loadFn)) }
            }
            // Owner is checked first, so it wins over any custom role_name; a role_name that is
            // neither blank nor "Member" comes next, so an officer with role_name "Scorekeeper"
            // shows "SCOREKEEPER"; a plain officer shows "OFFICER"; anyone else gets no pill.
            val (rl, ro) = when {
                role == "owner" -> "OWNER" to true
                mm.s("role_name").isNotBlank() && mm.s("role_name") != "Member" -> mm.s("role_name").uppercase() to false
                role == "officer" -> "OFFICER" to false
                else -> null to false
            }
            val meta = run {
                val parts = mutableListOf<String>()
                parts.add(u.presenceLine())
                showedUpLabel(mm)?.let { parts.add("Showed-Up · $it") }
                (mm.l("joined_at").let { if (it != 0L) it else mm.l("created_at") }).let { if (it != 0L) parts.add("joined ${K.monthYear(it)}") }
                val tags = mm.a("tags").strings()
                if (tags.isNotEmpty()) parts.add(tags.joinToString(", "))
                mm.s("note").takeIf { it.isNotBlank() }?.let { parts.add("Note: $it") }
                // Only the parts that exist are joined, so the separator never doubles.
                parts.joinToString(" · ")
            }
            val row = memberRow(avatar(u, 42f, presenceDot = u.presenceDotKey()), dispName, meta, rl, ro, dots).apply {
                // Tapping your own row does nothing.
                setClickable(true); setOnClickListener { if (u.id != me?.id) actOpenUser(u.id) }
            }
            box.addView(row); box.addView(hairline())
        }
    }
    // A missing role counts as member, so each member lands in exactly one of the two sections.
    section("OFFICERS", shown.filter { it.s("role", "member") == "owner" || it.s("role", "member") == "officer" })
    section("MEMBERS", shown.filter { val role = it.s("role", "member"); role != "owner" && role != "officer" })
    // This also covers a search that matches nobody.
    if (shown.isEmpty()) box.addView(emptyStateKind("members", "No members match.", "Nobody in this hub matches that name."))
    box.addView(txt(if (b.role == "owner" || b.role == "officer") "Tap the dots on a member for officer tools: make officer, mute in this hub, remove." else "Officers can remove members and review reports.", 12.5f, MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f) } })
}

internal fun openMemberMenu(board: Board, json: JSONObject, banned: Boolean, activity: MainActivity, user: User, loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>, view: View) {
    val acts = mutableListOf<Pair<String, () -> Unit>>()
    // Only the owner gets "Set role"; officers see the other entries.
    if (board.role == "owner") acts.add("Set role" to RoleSheetOpener(activity, board, json, loadFn))
    acts.add("Note and tags" to NoteSheetOpener(activity, board, json, loadFn))
    // The entry follows the member JSON's muted flag at the time the menu opens: muted shows
    // Unmute, otherwise Mute.
    acts.add(if (json.b("muted")) "Unmute" to UnmuteAction(board, user, activity, loadFn) else "Mute in this hub" to MuteSheetAction(activity, user, board, loadFn))
    acts.add((if (banned) "Unban" else "Ban from hub") to BanToggleAction(board, user, banned, activity, loadFn))
    acts.add("Remove from hub" to RemoveMemberAction(activity, user, board, loadFn))
    // The set must hold the exact label strings added above; "Unban" is not in it.
    activity.menuSheet(user.displayName, acts, setOf("Remove from hub", "Ban from hub"))
}

internal fun MainActivity.memberRow(av: View, name: String, meta: String, pill: String?, pillOn: Boolean, trailing: View?): LinearLayout = row().apply {
    gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(11f), 0, dp(11f))
    // The avatar keeps the width and height it already set, or wraps when it has none.
    addView(av, LL(av.layoutParams?.width ?: WRAP, av.layoutParams?.height ?: WRAP).apply { marginEnd = dp(12f) })
    // Weight 1 with zero width lets this column take the leftover space, which pushes the trailing
    // view to the right edge.
    val mid = col().apply { layoutParams = LL(0, WRAP, 1f) }
    val top = row().apply { gravity = Gravity.CENTER_VERTICAL }
    top.addView(ellipsizeOneLine(txt(name, 15f, K.INK, 700)))
    // Only OWNER is filled; other role pills are plain muted text.
    if (pill != null) top.addView(txt(pill, 9f, if (pillOn) Color.WHITE else K.MUT, 800, .09f).apply {
        if (pillOn) { background = ColorDrawable(K.INK); setPadding(dp(6f), dp(3f), dp(6f), dp(3f)) }
        layoutParams = LL(WRAP, WRAP).apply { marginStart = dp(8f) }
    })
    mid.addView(top)
    mid.addView(txt(meta, 12.5f, K.MUT, 400).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(3f) } })
    addView(mid)
    trailing?.let { addView(it) }
}

/**
 * Returns the action object as a function value; nothing is sent until it is invoked.
 */
internal fun muteOneHour(board: Board, user: User, activity: MainActivity, loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>): () -> Unit =
    MuteHourAction(board, user, activity, loadFn)

internal fun assignRoleSheet(activity: MainActivity, board: Board, mj: JSONObject, onDone: () -> Unit) {
    // The role list is fetched each time the sheet opens; on failure only a toast shows and no
    // sheet opens.
    Api.request("GET", "/boards/${board.id}/roles", null) { res, err ->
        if (err != null || res == null) { activity.toast(err?.message ?: "Roles didn't load"); return@request }
        val name = User(mj).displayName
        // Each role becomes one menu entry, and the entry's action assigns that role to this
        // member.
        activity.menuSheet(name, res.a("roles").objs().map { rj -> rj.s("name") to AssignRoleAction(board, mj, rj, activity, name, onDone) })
    }
}

internal fun memberNoteSheet(activity: MainActivity, board: Board, mj: JSONObject, onDone: () -> Unit) = with(activity) {
    val root = col()
    root.addView(txt("Note and tags", 17f, K.INK, 800))
    root.addView(flabel("Note").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(14f); bottomMargin = dp(6f) } })
    val noteF = field("Note", mj.s("note"), true); root.addView(noteF)
    root.addView(flabel("Tags").apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(12f); bottomMargin = dp(6f) } })
    val tagsF = field("Comma separated", mj.a("tags").strings().joinToString(", ")); root.addView(tagsF)
    // MemberNoteSaveResult closes the sheet through this once the save answers.
    val dismissRef = Ref.ObjectRef<(() -> Unit)?>()
    root.addView(ctaBtn("Save", "black") {
        // Tags are split on commas, trimmed, and blanks dropped: " a, ,b " gives ["a", "b"].
        val tags = tagsF.text.toString().split(",").map { it.trim() }.filter { it.isNotBlank() }
        val body = JSONObject().put("user_id", mj.s("id")).put("note", noteF.text.toString().trim()).put("tags", JSONArray(tags))
        Api.request("PATCH", "/boards/${board.id}/members", body, MemberNoteSaveResult(dismissRef, activity, onDone))
    }.apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(16f) } })
    // sheet returns the function that closes it.
    dismissRef.element = sheet(root)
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

/**
 * Lists the hub's roles; each role row opens the editor.
 */
internal fun MainActivity.rolesScreen(b: Board): View {
    chromeSub("Roles")
    val scroll = ScrollView(this); val root = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(20f)) }; scroll.addView(root)
    val box = col(); root.addView(box)
    fun load(done: (() -> Unit)?) {
        Api.request("GET", "/boards/${b.id}/roles", null) { res, err ->
            done?.invoke(); box.removeAllViews()
            if (err != null || res == null) { box.addView(txt(err?.message ?: "Roles didn't load.", 12.5f, K.MUT, 400)); return@request }
            for (rj in res.a("roles").objs()) {
                val perms = rj.a("perms").strings()
                box.addView(col().apply {
                    setPadding(0, dp(11f), 0, dp(11f))
                    addView(txt(rj.s("name"), 15f, K.INK, 700))
                    // Role tools are joined through RolesScreenPermLineFunction; an empty list
                    // reads "No tools".
                    addView(txt(if (perms.isEmpty()) "No tools" else perms.joinToString(", ", transform = RolesScreenPermLineFunction), 12.5f, K.MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(3f) } })
                    setClickable(true); setOnClickListener { push(roleEditScreen(b, rj), RolesScreenLoadAction(this@rolesScreen, b)) }
                })
                box.addView(hairline())
            }
        }
    }
    // The first load has no refresh running, so there is nothing to signal.
    load(null)
    root.addView(ctaBtn("New role", "black", RolesScreenAddAction(this, b)).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(16f) } })
    return pullWrap(scroll) { done -> load(RolesScreenDoneAction(done)) }
}

internal fun MainActivity.roleEditScreen(b: Board, role: JSONObject?): View {
    chromeSub(if (role == null) "New role" else "Edit role"); hideTabBarForForm()
    val scroll = ScrollView(this); val root = col().apply { setPadding(dp(16f), dp(14f), dp(16f), dp(22f)) }; scroll.addView(root)
    root.addView(flabel("Name").apply { layoutParams = LL(MATCH, WRAP).apply { bottomMargin = dp(6f) } })
    val nameF = field("Role name", role?.s("name") ?: ""); root.addView(nameF)
    // A mutable copy the toggles below change; it is only sent when Save is pressed.
    val perms = (role?.a("perms")?.strings() ?: emptyList()).toMutableSet()
    for ((key, desc) in PERM_MENU) {
        root.addView(row().apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(12f), 0, dp(12f))
            addView(col().apply {
                layoutParams = LL(0, WRAP, 1f)
                // Each PERM_MENU text is split in two: "Mute: mute and unmute members" gives the
                // title "Mute" and the line "mute and unmute members".
                addView(txt(desc.substringBefore(":"), 14f, K.INK, 700))
                addView(txt(desc.substringAfter(": "), 12.5f, K.MUT, 400).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(2f) } })
            })
            addView(ToggleView(this@roleEditScreen, key in perms) { on -> if (on) perms.add(key) else perms.remove(key) })
        })
        root.addView(hairline())
    }
    root.addView(ctaBtn("Save role", "red") {
        val body = JSONObject().put("name", nameF.text.toString().trim()).put("perms", JSONArray(perms))
        // A null role means a new role, sent by POST; otherwise a PATCH goes to that role's id.
        if (role == null) Api.request("POST", "/boards/${b.id}/roles", body, RoleEditSaveCallback(this))
        else Api.request("PATCH", "/boards/${b.id}/roles/${role.s("id")}", body, RoleEditSaveCallback(this))
    }.apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(20f) } })
    // Only an existing role can be deleted.
    if (role != null) root.addView(ctaBtn("Delete role", "white", RoleEditDeleteAction(b, role, this)).apply { layoutParams = LL(MATCH, WRAP).apply { topMargin = dp(10f) } })
    return scroll
}

// --- Leave / delete ---

internal fun leaveDeleteAfterLeave(activity: MainActivity, board: Board) {
    // The board is dropped from the local list right away, before the boards reload, so it stops
    // showing at once.
    activity.toast("You left ${board.name}"); activity.boards = activity.boards.filter { it.id != board.id }
    activity.convergeSession(); activity.loadBoards { activity.selectTab("boards") }
}

/**
 * Same steps under the name the leave screen calls.
 */
internal fun leaveDeleteScreenAfterLeave(activity: MainActivity, board: Board) = leaveDeleteAfterLeave(activity, board)

// The leave result under the name the hand-over callback uses.
internal typealias LeaveRequestCallback = LeaveResultCallback
