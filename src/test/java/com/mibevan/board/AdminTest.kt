/*
 * Tests hub administration as the owner, as officers and as plain members, through the screens and
 * through direct API calls. hub builds a fresh board owned by one user, with others joined at
 * given roles; open signs in and taps a Home tool row; dots opens a member row's menu. call sends
 * a request through Api.request under whatever Session.token currently holds and reduces the
 * outcome to the error message or "ok", so tests can check rules the screens don't expose. row
 * reads the membership straight from Db.members, so changes made by taps are checked where they
 * are stored.
 */
package com.mibevan.board

import android.view.ViewGroup
import android.widget.TextView
import corkly.server.Db
import corkly.server.StandIn
import corkly.server.obj
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    /**
     * Lowercased name plus the last eight digits of nanoTime; "Dana" at nanoTime ending 12345678
     * becomes "dana12345678".
     */
    private fun person(name: String) = Db.newUser(name.lowercase() + System.nanoTime().toString().takeLast(8), displayName = name)
    private fun id(o: JSONObject) = o.getString("id")

    /** A hub owned by [owner] with [others] in it at the given roles. */
    private fun hub(owner: JSONObject, vararg others: Pair<JSONObject, String>): JSONObject {
        // Every hub lists Halo as its game, which the settings screen shows as the "# halo" chip.
        val b = Db.newBoard(owner, "Hub" + System.nanoTime().toString().takeLast(6), game = "Halo")
        // Each other user joins with the role paired with it, such as member or officer.
        others.forEach { (u, r) -> Db.join(id(b), id(u), r) }
        return b
    }

    /** Signs in as [u] and opens Home's tool row [tool]. */
    private fun open(u: JSONObject, tool: String) {
        // Waiting for the tool label before tapping makes sure Home has loaded the hub's tools.
        signIn(u.getString("username")); waitText(tool); tap(tool)
    }

    /** Taps the dots on the member row whose name starts with [name]. */
    private fun dots(name: String) {
        // Matches by prefix, so "Mick" also finds "Mick · muted until …" rows; the menu button is
        // child 2 of the row three parents above the label.
        val label = views().first { it is TextView && it.isShown && it.text.startsWith(name) }
        ((label.parent.parent.parent as ViewGroup).getChildAt(2)).performClick(); idle()
    }

    /** The error message of a call made as the signed-in user, or "ok". */
    private fun call(method: String, path: String, body: JSONObject?): String {
        // out is set only in the callback, and waitFor polls until it is non-null.
        var out: String? = null
        // A null error maps to "ok"; otherwise the message is returned as it stands so tests
        // compare the user-facing wording.
        Api.request(method, path, body) { _, e -> out = e?.message ?: "ok" }
        waitFor("$method $path") { out != null }
        return out!!
    }

    /**
     * Null when the user has no row in that hub, which the tests use to check removal and leaving.
     */
    private fun row(b: JSONObject, u: JSONObject) = Db.members[id(b)]?.get(id(u))

    @Test
    fun ownerEditsSettingsThenDeletesTheHub() {
        val owner = person("Olive"); val dana = person("Dana")
        val b = hub(owner, dana to "member")
        open(owner, "Hub settings")
        waitText("# halo")
        // The first field is the hub name.
        fields()[0].setText("Renamed Hub")
        // As the asserts below show, Private also sets join_mode to invite, and Remove drops the
        // only game, leaving games empty.
        tap("Private"); tap("Remove")
        assertFalse(shown("# halo"))
        tap("Save changes")
        waitFor("the save") { b.getString("name") == "Renamed Hub" }
        assertEquals("private", b.getString("visibility")); assertEquals("invite", b.getString("join_mode"))
        assertEquals(0, b.getJSONArray("games").length())
        // Made public again on a fresh screen, it opens to anyone.
        settle(); a.goBack(); tap("Hub settings"); tap("Public"); tap("Save changes")
        waitFor("public again") { b.getString("visibility") == "public" }
        // Going public again sets join_mode back to open, not the invite mode the private step
        // left.
        assertEquals("open", b.getString("join_mode"))
        tap("Delete"); tap("Delete hub")
        // Deletion counts as done when the board row is gone, the tab is boards and the tool row
        // no longer shows.
        waitFor("the hub gone") { !Db.boards.containsKey(id(b)) && a.currentTab == "boards" && !shown("Hub settings") }
        // Dana, a member, gets a board_closed notification as her first.
        assertEquals("board_closed", Db.notifications[id(dana)]!![0].getString("type"))
    }

    @Test
    fun membersListsSectionsSearchesAndOpensProfiles() {
        val owner = person("Olive"); val mick = person("Mick"); val dana = person("Dana")
        val b = hub(owner, mick to "member", dana to "member")
        // 3 attended of 4 committed gives the 75% line awaited below.
        row(b, dana)!!.put("committed", 4).put("attended", 3)
        open(mick, "Members")
        waitText("Showed-Up · 75% · 3 of 4")
        // A reload that fails says so; the next good one paints the list again.
        StandIn.faults["/api/boards/${id(b)}/members"] = 503
        pull(); waitText("Members didn't load.")
        pull(); waitText("Showed-Up · 75% · 3 of 4")
        // The expected text doubles as the assertion message, so a failure names what is missing.
        listOf("OFFICERS", "MEMBERS", "OWNER", "1 online now", "joined ", "Officers can remove members and review reports.").forEach { assertTrue(it, shown(it)) }
        // Typing "dan" narrows the list: Dana stays, Olive drops out.
        fields()[0].setText("dan")
        assertTrue(shown("Dana")); assertFalse(shown("Olive"))
        tap("Dana")
        waitText("PROFILE")
    }

    @Test
    fun ownerSetsAMembersRole() {
        val owner = person("Olive"); val mick = person("Mick")
        val b = hub(owner, mick to "member")
        open(owner, "Members")
        waitText("Mick")
        dots("Mick"); tap("Set role"); waitText("Officer"); tap("Officer")
        // The pill is found through texts(), where the role reads in capitals.
        waitText("Mick is now Officer"); waitFor("the pill") { texts().contains("OFFICER") }
        // The Officer choice is stored as lowercase "officer".
        assertEquals("officer", row(b, mick)!!.getString("role"))
    }

    @Test
    fun officerWritesANote() {
        val owner = person("Olive"); val fay = person("Fay"); val mick = person("Mick")
        hub(owner, fay to "officer", mick to "member")
        open(fay, "Members")
        waitText("Mick")
        dots("Mick")
        // An officer's menu has no Set role; only the owner's does here.
        assertFalse(shown("Set role"))
        tap("Note and tags")
        // The last two fields are note and tags; the empty entry between commas is dropped, as the
        // saved line reads "raider, healer".
        fields().takeLast(2).let { it[0].setText("late on fridays"); it[1].setText("raider, , healer") }
        tap("Save")
        waitText("raider, healer · Note: late on fridays")
    }

    @Test
    fun officerMutesAndUnmutes() {
        val owner = person("Olive"); val fay = person("Fay"); val mick = person("Mick")
        val b = hub(owner, fay to "officer", mick to "member")
        open(fay, "Members")
        waitText("Mick")
        dots("Mick"); tap("Mute in this hub"); tap("An hour")
        waitText("Mick · muted until")
        // An hour is 3,600,000 ms; requiring more than 3,000,000 ms ahead leaves slack for the
        // time the test itself takes.
        assertTrue(row(b, mick)!!.getLong("muted_until") > System.currentTimeMillis() + 3_000_000)
        dots("Mick"); tap("Unmute")
        waitFor("unmuted") { shown("Mick") && !shown("Mick · muted") }
    }

    @Test
    fun officerBansUnbansAndRemoves() {
        val owner = person("Olive"); val fay = person("Fay"); val mick = person("Mick")
        val b = hub(owner, fay to "officer", mick to "member")
        open(fay, "Members")
        waitText("Mick")
        dots("Mick"); tap("Ban from hub")
        waitText("Mick · banned")
        // A banned member can't come back in by invite, nor see the hub.
        Db.invites["inv-" + id(b)] = obj("id" to "inv-" + id(b), "code" to "CODE" + id(b), "board_id" to id(b), "grant_role" to "member", "uses" to 0, "revoked" to 0)
        // Session.token is switched to Mick's token so call acts as him, then set back so the
        // screens continue as Fay.
        val mine = Session.token
        Session.token = Db.signIn(mick)
        assertEquals("You can't join that hub.", call("POST", "/invites/join", JSONObject().put("code", "CODE" + id(b))))
        // A banned member is told the hub's member list is not there.
        assertEquals("That is not there anymore.", call("GET", "/boards/${id(b)}/members", null))
        Session.token = mine
        dots("Mick"); tap("Unban")
        waitFor("unbanned") { shown("Mick") && !shown("Mick · banned") }
        dots("Mick"); tap("Remove from hub"); tap("Confirm")
        waitFor("removed") { !shown("Mick") }
        // Removal deletes the membership row outright.
        assertEquals(null, row(b, mick))
    }

    @Test
    fun ownerManagesRoles() {
        val owner = person("Olive")
        val b = hub(owner)
        open(owner, "Roles")
        waitText("No tools")
        // A tool's switch is child 1 of the row two parents above its label.
        fun toggle(label: String) { ((view(label).parent.parent as ViewGroup).getChildAt(1)).performClick(); idle() }
        // Scout gets the Notes and Mute tools, which the list then shows as "Notes, Mute".
        tap("New role"); fields()[0].setText("Scout"); toggle("Notes"); toggle("Mute"); tap("Save role")
        waitText("Notes, Mute")
        // Renaming to Scouts and switching Mute off leaves notes as the only perm, which the Db
        // check reads as the JSON ["notes"].
        tap("Scout"); fields()[0].setText("Scouts"); toggle("Mute"); tap("Save role")
        waitFor("the list") { shown("Scouts") && fields().isEmpty() }
        // single also proves the hub has exactly one custom role.
        assertEquals("[\"notes\"]", Db.roles.values.single { it.getString("board_id") == id(b) }.getJSONArray("perms").toString())
        // The built-in roles stay as they are.
        tap("Officer"); tap("Save role")
        waitText("The built-in roles can't be changed.")
        // Back from the refused Officer form returns to the roles list.
        a.handleBack(); waitText("Scouts")
        tap("Scouts"); tap("Delete role")
        waitFor("the role gone") { shown("Officer") && !shown("Scouts") }
    }

    @Test
    fun nonOwnersGetReadOnlySettingsAndTheServerHoldsTheRules() {
        val owner = person("Olive"); val fay = person("Fay"); val mick = person("Mick")
        val b = hub(owner, fay to "officer", mick to "member")
        // Fay's own role has the notes tool only.
        Db.roles["r-" + id(b)] = obj("id" to "r-" + id(b), "board_id" to id(b), "name" to "Scribe", "perms" to JSONArray().put("notes"))
        // role_id and role_name point Fay's row at Scribe, while her base role stays officer.
        row(b, fay)!!.put("role_id", "r-" + id(b)).put("role_name", "Scribe")
        open(fay, "Hub settings")
        waitText("Only the owner can change hub settings. That keeps one person answerable for the hub's name, rules and doors.")
        // No editable fields means the settings are read-only for her.
        assertTrue(fields().isEmpty())
        val bid = id(b)
        // Each call runs under Fay's session; these three are owner-only actions.
        assertEquals("Only the owner can do that.", call("PATCH", "/boards/$bid", JSONObject().put("name", "Mine")))
        assertEquals("Only the owner can do that.", call("POST", "/boards/$bid/members/${id(mick)}/role", JSONObject().put("role_id", "officer")))
        assertEquals("Only the owner can do that.", call("DELETE", "/boards/$bid", null))
        // Even a plain note on the owner is refused.
        assertEquals("No one can do that to the hub's owner.", call("PATCH", "/boards/$bid/members", JSONObject().put("user_id", id(owner)).put("note", "x")))
        // Muting needs the mute tool, which Scribe lacks.
        assertEquals("Your role doesn't have that tool.", call("PATCH", "/boards/$bid/members", JSONObject().put("user_id", id(mick)).put("action", "mute")))
        // A note is allowed because Scribe holds the notes tool.
        assertEquals("ok", call("PATCH", "/boards/$bid/members", JSONObject().put("user_id", id(mick)).put("note", "ok")))
        // The refused calls leave the hub, Mick's member role and his muted flag as they were.
        assertTrue(Db.boards.containsKey(bid) && row(b, mick)!!.getString("role") == "member" && !row(b, mick)!!.getBoolean("muted"))
    }

    @Test
    fun memberLeaves() {
        val owner = person("Olive"); val mick = person("Mick")
        val b = hub(owner, mick to "member")
        open(mick, "Leave or delete")
        tap("Leave hub")
        // The confirmation quotes the hub name.
        waitText("You left ${b.getString("name")}")
        // Leaving removes the row and returns to Home on the boards tab.
        waitFor("Home") { row(b, mick) == null && a.currentTab == "boards" && !shown("Leave or delete") }
    }

    @Test
    fun ownerIsRefusedALeaveHandsOverThenDeletesAnotherHub() {
        val owner = person("Olive"); val mick = person("Mick")
        val b = hub(owner, mick to "member")
        val other = hub(owner)
        open(owner, "Leave or delete")
        tap("Leave hub")
        // The owner is refused until a successor is named.
        waitText("You own this hub. Hand it to someone first.")
        tap("Hand it to: pick a member"); waitText("Mick · member"); tap("Mick · member")
        waitText("Handing it to: Mick")
        tap("Leave hub")
        // One leave both sets owner_id to Mick and removes Olive's row.
        waitFor("the hand-over") { b.getString("owner_id") == id(mick) && row(b, owner) == null }
        // Mick's role becomes owner.
        assertEquals("owner", row(b, mick)!!.getString("role"))
        // Home now shows the other hub's tools.
        waitFor("Home") { a.currentTab == "boards" && shown(other.getString("name").uppercase()) && shown("Leave or delete") }
        tap("Leave or delete"); tap("Delete hub")
        // Deleting the last hub also removes the Leave or delete row.
        waitFor("the hub gone") { !Db.boards.containsKey(id(other)) && !shown("Leave or delete") }
    }
}
