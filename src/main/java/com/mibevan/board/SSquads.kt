/*
 * Builds the squad screens: a member list with per-member menus and captain or owner tools, a
 * people search that adds users, and a profile sheet that picks one of my squads. Captain and
 * owner rights are worked out once, from the current user's id, when the screen is built. The
 * member list repaints from the activity's newest copy of the squad after a pull or after
 * returning from Add people. Search rows and the profile sheet both end in addToSquad, which
 * refuses people already in the squad and otherwise posts the new member.
 */
package com.mibevan.board

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import java.net.URLEncoder
import org.json.JSONObject

/** A squad: members, Talk, Add people, captain and owner tools. */
internal fun squadScreen(a: MainActivity, squad: Squad): View {
    a.chromeSub(squad.name)
    // meId fixes captain and owner rights at build time, and paint() does not recompute them when
    // it picks up a newer squad copy.
    val meId = a.me?.id ?: ""
    val captain = squad.isCaptain(meId)
    val owner = squad.ownerId == meId
    val c = col(a).apply { setPadding(a.dp(16f), a.dp(14f), a.dp(16f), a.dp(22f)) }
    // Starts as a no-op and is pointed at paint() after the first paint, so the Add people return
    // lambda made before paint exists still reaches the real painter.
    var repaint: () -> Unit = {}
    c.addView(row(a).apply {
        addView(a.btn("Talk", "red", false).apply { setOnClickListener { a.pushPreserving(dmThreadScreen(a, "squad", squad.id, squad.name), SquadTalkBack(a)) } },
            LL(0, WRAP, 1f).apply { marginEnd = a.dp(8f) })
        // On return from Add people: run the cancel action, restore this squad's title, then call
        // loadBoards with repaint as its callback so new invites show up.
        addView(a.btn("Add people", "white", false).apply { setOnClickListener { a.pushPreserving(squadAddPeopleScreen(a, squad)) { SquadAddCancel(a).invoke(); a.chromeSub(squad.name); a.loadBoards { repaint() } } } }, LL(0, WRAP, 1f))
    })
    c.addView(a.sectionTitle("Members"), LL(MATCH, WRAP).apply { topMargin = a.dp(18f) })
    val box = col(a)
    c.addView(box)
    fun paint() {
        box.removeAllViews()
        // Prefers the copy in a.squads with the same id so a reload shows current members and
        // roles, and falls back to the squad the screen was opened with.
        val cur = a.squads.firstOrNull { it.id == squad.id } ?: squad
        for (m in cur.members) {
            // Order sets precedence: owner beats captain beats invited, so an owner also marked
            // captain shows only OWNER.
            val pill = when { m.id == cur.ownerId -> "OWNER"; cur.roleOf(m.id) == "captain" -> "CAPTAIN"; cur.stateOf(m.id) == "invited" -> "INVITED"; else -> null }
            // Only captains get the dots, and never on their own row or the owner's; null leaves
            // the row without a menu.
            val dots = if (!captain || m.id == meId || m.id == cur.ownerId) null else a.iconBtn(R.drawable.ic_more_vertical, 30f).apply {
                setOnClickListener {
                    val items = mutableListOf<Pair<String, () -> Unit>>()
                    if (cur.roleOf(m.id) == "captain") items.add("Make member" to SquadMakeMember(squad, m, a))
                    // Handing over the squad is offered only by the owner and only for active
                    // members; "Remove from squad" is always added last and also named in
                    // menuSheet's third argument.
                    if (owner && cur.stateOf(m.id) == "active") items.add("Give the squad to " + m.displayName to SquadTransferConfirm(a, squad, m))
                    items.add("Remove from squad" to SquadRemoveMember(squad, m, a))
                    a.menuSheet(m.displayName, items, setOf("Remove from squad"))
                }
            }
            box.addView(a.memberRow(a.avatar(m, 42f, presenceDot = m.presenceDotKey()), m.displayName, m.presenceLine(), pill, pill == "OWNER", dots).apply {
                // Your own row is not clickable; other rows open the profile and restore this
                // squad's title on the way back.
                if (m.id != meId) { isClickable = true; setOnClickListener { a.pushPreserving(profileScreen(a, m.id)) { ProfileBackPreserve(a).invoke(); a.chromeSub(squad.name) } } }
            })
        }
    }
    paint()
    repaint = ::paint
    val tools = col(a)
    c.addView(tools, LL(MATCH, WRAP).apply { topMargin = a.dp(18f) })
    fun tool(v: View) = tools.addView(v, LL(MATCH, WRAP).apply { bottomMargin = a.dp(10f) })
    if (captain) tool(a.ctaBtn("Rename", "white") {
        val sc = col(a)
        sc.addView(a.txt("Rename squad", 17f, K.INK, 800))
        val f = a.field("Squad name", squad.name)
        sc.addView(f, LL(MATCH, WRAP).apply { topMargin = a.dp(12f); bottomMargin = a.dp(12f) })
        // Save reads close, which is replaced by the closer a.sheet returns below before the sheet
        // can be tapped.
        var close: () -> Unit = {}
        sc.addView(a.ctaBtn("Save", "red") {
            val name = f.text.toString().trim()
            // An empty trimmed name only shows a toast and leaves the sheet open; otherwise the
            // sheet closes before the rename starts.
            if (name.isEmpty()) a.toast("Add a name") else { close(); SquadRename(squad, a).invoke(name) }
        })
        close = a.sheet(sc)
    })
    // The owner sees Disband; everyone else, captains included, sees Leave.
    if (owner) tool(a.ctaBtn("Disband squad", "white") {
        a.confirmSheet("Disband ${squad.name}?", "The squad and its chat end for everyone.", null, "Disband") { SquadDisband(squad, a).invoke() }
    }) else tool(a.ctaBtn("Leave squad", "white") {
        a.confirmSheet("Leave ${squad.name}?", "A captain can add you back.", null, "Leave") {
            Api.request("POST", "/squads/${squad.id}/leave", JSONObject(), SquadLeave(a, squad))
        }
    })
    // A pull reloads boards, repaints members, then hands done to SquadDoneAction so the refresh
    // can end.
    return a.pullWrap(ScrollView(a).apply { addView(c) }) { done -> a.loadBoards { paint(); SquadDoneAction(done).invoke() } }
}

/** Search people to add to [squad]. */
internal fun squadAddPeopleScreen(a: MainActivity, squad: Squad): View {
    a.chromeSub("Add to " + squad.name)
    val (bar, f) = a.searchBarField("Search people")
    val box = col(a)
    fun hint() { box.removeAllViews(); box.addView(a.txt("Type a name or @username.", 12.5f, K.MUT, 400)) }
    hint()
    f.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            val q = f.text.toString().trim()
            // Fewer than two trimmed characters, e.g. " a", shows the hint again; longer queries
            // are URL-encoded as UTF-8 so spaces and @ survive the query string.
            if (q.length < 2) hint()
            else Api.request("GET", "/search?q=" + URLEncoder.encode(q, "UTF-8"), null, SquadAddPeopleUsersCallback(box, a, squad, a))
        }
    })
    val c = col(a).apply { setPadding(a.dp(16f), a.dp(14f), a.dp(16f), a.dp(22f)) }
    c.addView(bar)
    c.addView(box, LL(MATCH, WRAP).apply { topMargin = a.dp(12f) })
    return ScrollView(a).apply { addView(c) }
}

/** Paints the search results of the add-people screen. */
internal fun squadAddPeopleScreenPaintUsers(box: LinearLayout, ctx: MainActivity, squad: Squad, activity: MainActivity, users: List<User>) {
    box.removeAllViews()
    // Leaves the current user out of the results.
    val shown = users.filter { it.id != activity.me?.id }
    if (shown.isEmpty()) box.addView(ctx.txt("No one by that name.", 12.5f, K.MUT, 400))
    for (u in shown) {
        val inIt = squad.members.any { it.id == u.id }
        // Invited counts only for someone already in the member list, so the label reads Invited,
        // In squad or Add, and the click is enabled only for Add.
        val invited = inIt && squad.stateOf(u.id) == "invited"
        box.addView(personRow(activity, u, ctx.txt(if (invited) "Invited" else if (inIt) "In squad" else "Add", 12.5f, K.MUT, 700))
            .apply { setOnClickListener(SquadAddPersonClick(!inIt, squad, u, invited, activity)) })
    }
}

/** Adds [user] to [squad], or says why not when [enabled] is false ([alreadyInvited]). */
internal fun addToSquad(enabled: Boolean, squad: Squad, user: User, alreadyInvited: Boolean, activity: MainActivity, v: View?) {
    // Disabled rows only explain themselves with a toast and send nothing.
    if (!enabled) {
        activity.toast(if (alreadyInvited) "${user.displayName} is already invited" else "${user.displayName} is already in ${squad.name}")
        return
    }
    // Disables the tapped row so it cannot post twice; v is null when called from the profile
    // sheet.
    v?.isEnabled = false
    Api.request("POST", "/squads/${squad.id}/members", JSONObject().put("user_id", user.id), InviteToSquadResult(activity, user, squad))
}

/** "Add to squad" on a profile: pick one of my squads. */
internal fun inviteToSquadSheet(a: MainActivity, user: User) {
    val meId = a.me?.id ?: ""
    a.menuSheet("Add " + user.displayName + " to", a.squads.filter { it.stateOf(meId) != "invited" }.map { s ->
        val inIt = s.members.any { it.id == user.id }
        s.name to { addToSquad(!inIt, s, user, inIt && s.stateOf(user.id) == "invited", a, null) }
    })
}
