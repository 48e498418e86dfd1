/*
 * Tests the squad screen through the app's UI: member marks, chat, inviting, adding from a
 * profile, captain and owner actions, leaving, and refusals for those without the rights. Each
 * test builds squads in Db with given roles and states and signs in. It then opens a squad from
 * the Messages tab or the profile, acts through the screen and reads the squad's rows back from
 * Db. Member rows are found a fixed three parents above the name's view, and the row's last child
 * is taken as its menu button, so both helpers depend on the row layout. Every direct Db access is
 * locked on Db.
 */
package com.mibevan.board

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import corkly.server.Db
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SquadTest : AppTest() {
    private val tag = System.nanoTime().toString().takeLast(6)
    private fun person(name: String) = synchronized(Db) { Db.newUser("p" + System.nanoTime().toString().takeLast(9), displayName = "$name $tag") }
    private val JSONObject.id get() = getString("id")
    /**
     * Each Triple is (user, role, state), but addToSquad takes state before role, so the
     * destructured values are passed in swapped order.
     */
    private fun squad(owner: JSONObject, name: String, vararg rows: Triple<JSONObject, String, String>) = synchronized(Db) {
        Db.newSquad(owner, "$name $tag").also { s -> rows.forEach { (u, role, state) -> Db.addToSquad(s, u.id, state, role) } }
    }
    /**
     * Defaults make an active plain member; pass state = "invited" for a pending invite.
     */
    private fun m(u: JSONObject, role: String = "member", state: String = "active") = Triple(u, role, state)
    /**
     * Gives null once the user has no row in the squad, which the removal and leave tests rely on.
     */
    private fun row(s: JSONObject, u: JSONObject) = synchronized(Db) { Db.squadRow(s, u.id) }

    private fun openSquad(name: String) {
        // Waits for Add people, a button of the squad screen, so the next step always starts on
        // that screen.
        tap("Messages"); waitText("$name $tag"); tap("$name $tag"); waitText("Add people")
    }

    /** The member row showing [name]. */
    private fun mrow(name: String) = view("$name $tag").parent.parent.parent as ViewGroup
    private fun rowTexts(name: String) = views(mrow(name)).filter { it is TextView }.map { (it as TextView).text.toString() }
    /**
     * The row's last child is taken as its menu opener; the click is followed by idle so the menu
     * is up before the next tap.
     */
    private fun dots(name: String) { mrow(name).let { it.getChildAt(it.childCount - 1).performClick() }; idle() }

    /**
     * The rename field is taken as the last field on screen.
     */
    private fun rename(to: String) { tap("Rename"); fields().last().setText(to); tap("Save") }

    /**
     * Owner, captain and invited rows each carry an upper-case mark, while an active plain member
     * carries none.
     */
    @Test
    fun squadShowsMarksAndTalks() {
        val me = person("Me"); val cap = person("Cap"); val mo = person("Mo"); val iv = person("Iv")
        squad(me, "Owls", m(cap, "captain"), m(mo), m(iv, state = "invited"))
        signIn(me.getString("username"))
        openSquad("Owls")
        waitText("Iv $tag")
        assertTrue("OWNER" in rowTexts("Me") && "CAPTAIN" in rowTexts("Cap") && "INVITED" in rowTexts("Iv"))
        assertFalse(rowTexts("Mo").any { it in setOf("OWNER", "CAPTAIN", "INVITED") })
        tap("Talk")
        waitFor("the squad chat") { shown("Room") && fields().any { it.hint == "Message" } }
        a.handleBack()
        waitText("Add people")
        assertTrue(shown("Mo $tag"))
    }

    /**
     * The signed-in user is a plain member of someone else's squad. The search leaves them out,
     * marks those already in, and invites others, who then get a squad_invite notification.
     */
    @Test
    fun addPeopleInvitesAndRefusesThoseInOrInvited() {
        val me = person("Me"); val ana = person("Ana"); val bo = person("Bo"); val cy = person("Cy"); val dee = person("Dee")
        val s = squad(ana, "Kites", m(me), m(bo))
        signIn(me.getString("username"))
        openSquad("Kites")
        tap("Add people")
        synchronized(Db) { Db.addToSquad(s, cy.id, "invited") }
        // Searching the bare tag matches every person made in this test, since all their display
        // names end with it.
        fields()[0].setText(tag)
        waitText("Dee $tag")
        assertFalse(shown("Me $tag"))
        assertTrue("In squad" in rowTexts("Bo") && "Add" in rowTexts("Dee"))
        tap("Dee $tag")
        waitText("Invite sent to Dee $tag")
        assertEquals("invited", row(s, dee)!!.getString("state"))
        assertEquals("squad_invite", synchronized(Db) { Db.notifications[dee.id]!!.first().getString("type") })
        tap("Bo $tag")
        waitText("Bo $tag is already in Kites $tag")
        tap("Cy $tag")
        waitText("Cy $tag is already invited")
        a.handleBack()
        waitText("Add people")
        // Back shows the squad's own bar and the people just invited.
        assertTrue(shown("KITES ${tag.uppercase()}") && !shown("ADD TO"))
        // The newly invited person's row may appear only after the squad screen refreshes, hence
        // the wait before reading its mark.
        waitFor("Dee's row") { "Dee $tag" in texts() }
        assertTrue("INVITED" in rowTexts("Dee"))
    }

    /**
     * Tapping a member opens their profile, whose Add to squad offers the owner's other squad.
     * Picking it invites the member there. Back then returns to the first squad's screen, not the
     * profile.
     */
    @Test
    fun profileAddsSomeoneToOneOfMySquads() {
        val me = person("Me"); val bo = person("Bo")
        squad(me, "Larks", m(bo)); val other = squad(me, "Rooks")
        signIn(me.getString("username"))
        openSquad("Larks")
        tap("Bo $tag")
        waitText("Add to squad")
        tap("Add to squad")
        waitText("Add Bo $tag to")
        tap("Rooks $tag")
        waitText("Invite sent to Bo $tag")
        assertEquals("invited", row(other, bo)!!.getString("state"))
        a.handleBack()
        waitText("Add people")
        assertTrue(shown("LARKS ${tag.uppercase()}") && !shown("PROFILE"))
    }

    /**
     * The signed-in user is a captain but not the owner. They get no Disband, a blank name is
     * refused, and the rename lands on the squad.
     */
    @Test
    fun captainRenamesDemotesAndRemoves() {
        val me = person("Me"); val ana = person("Ana"); val bo = person("Bo"); val cy = person("Cy")
        val s = squad(ana, "Hawks", m(me, "captain"), m(bo, "captain"), m(cy))
        signIn(me.getString("username"))
        openSquad("Hawks")
        assertFalse(shown("Disband squad"))
        rename("  ")
        waitText("Add a name")
        rename("Falcons $tag")
        waitText("Squad renamed")
        // The name is read from the object newSquad returned, so this relies on Db keeping and
        // updating that same object.
        assertEquals("Falcons $tag", synchronized(Db) { s.getString("name") })
        openSquad("Falcons")
        dots("Bo")
        // Even a captain who is not the owner gets no option to give the squad to another captain.
        assertFalse(shown("Give the squad to Bo $tag"))
        tap("Make member")
        waitText("Role changed")
        assertEquals("member", row(s, bo)!!.getString("role"))
        openSquad("Falcons")
        dots("Cy")
        // The target is already a plain member, so the menu offers no demotion.
        assertFalse(shown("Make member"))
        tap("Remove from squad")
        waitText("Removed from the squad")
        assertNull(row(s, cy))
    }

    /**
     * An invited row cannot be given ownership. After a transfer, the new owner holds captain and
     * the old owner drops to member.
     */
    @Test
    fun ownerGivesOneSquadAwayAndDisbandsAnother() {
        val me = person("Me"); val bo = person("Bo"); val cy = person("Cy")
        val s = squad(me, "Crows", m(bo), m(cy, state = "invited")); val gone = squad(me, "Doves")
        signIn(me.getString("username"))
        openSquad("Crows")
        dots("Cy")
        assertFalse(shown("Give the squad to Cy $tag"))
        // Back closes the first row's menu before the second row's menu is opened.
        a.handleBack()
        dots("Bo")
        tap("Give the squad to Bo $tag")
        tap("Confirm")
        waitText("Ownership moved")
        assertEquals(bo.id, synchronized(Db) { s.getString("owner_id") })
        assertEquals("member", row(s, me)!!.getString("role"))
        assertEquals("captain", row(s, bo)!!.getString("role"))
        openSquad("Doves")
        tap("Disband squad")
        tap("Disband")
        waitText("Squad disbanded")
        // Disbanding deletes the squad from Db and sends the user to the board tab.
        assertFalse(synchronized(Db) { Db.squads.containsKey(gone.id) })
        assertEquals("board", a.currentTab)
    }

    @Test
    fun memberLeavesASquadOpenedFromMyProfile() {
        val me = person("Me"); val ana = person("Ana")
        val s = squad(ana, "Jays", m(me))
        signIn(me.getString("username"))
        // Same avatar lookup as in the social tests: the display name starts with "Me", so the
        // avatar shows M.
        var v: View = views().first { it is TextView && it.isShown && it.text == "M" }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        waitText("Jays $tag")
        tap("Jays $tag")
        waitText("Leave squad")
        assertFalse(shown("Rename") || shown("Disband squad"))
        a.handleBack()
        waitText("Edit profile")
        tap("Jays $tag")
        tap("Leave squad")
        tap("Leave")
        waitText("Left the squad")
        assertNull(row(s, me))
        assertEquals("board", a.currentTab)
    }

    @Test
    fun serverRefusesThoseWithoutTheRights() {
        val me = person("Me"); val ana = person("Ana"); val bo = person("Bo")
        val s = squad(ana, "Gulls", m(me, "captain"), m(bo, "captain")); val mine = squad(me, "Terns", m(bo))
        signIn(me.getString("username"))
        openSquad("Gulls")
        // The signed-in user is demoted to member behind the screen's back.
        synchronized(Db) { Db.squadRow(s, me.id)!!.put("role", "member") }
        rename("Mine now")
        waitText("Only a captain can rename the squad.")
        dots("Bo"); tap("Make member")
        waitText("Only a captain can change roles.")
        dots("Bo"); tap("Remove from squad")
        waitText("Only a captain can remove people.")
        // The refused actions left the name and the other captain's role untouched.
        assertEquals("Gulls $tag", synchronized(Db) { s.getString("name") })
        assertEquals("captain", row(s, bo)!!.getString("role"))
        a.handleBack()
        openSquad("Terns")
        // Ownership is moved away directly in Db, so the owner tools shown on screen no longer
        // match the server.
        synchronized(Db) { mine.put("owner_id", bo.id) }
        dots("Bo"); tap("Give the squad to Bo $tag"); tap("Confirm")
        waitText("Only the owner can give the squad away.")
        tap("Disband squad"); tap("Disband")
        waitText("Only the owner can disband the squad.")
        // The refused disband leaves the squad in Db.
        assertTrue(synchronized(Db) { Db.squads.containsKey(mine.id) })
    }
}
