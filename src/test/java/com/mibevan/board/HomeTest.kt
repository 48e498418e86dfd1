/*
 * Exercises Home: squad invites, the hub list with its members and tool rows, Add a hub, the
 * coming-up list and pull to refresh. home() seeds me as the owner of a hub that has a second
 * member, Pal, who is signed in on the server. It then signs me in, waits for YOUR HUBS and
 * returns the hub id and Pal's id.
 */
package com.mibevan.board

import corkly.server.Db
import corkly.server.obj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    /**
     * JUnit creates a new instance for each test, so every test gets its own stamp, and the names
     * within one test share it.
     */
    private val stamp = System.nanoTime() % 1000000

    /** Me, owner of a hub with a second member; signed in on Home. */
    private fun home(): Pair<String, String> {
        val me = Db.newUser("me$stamp")
        val b = Db.newBoard(me, "Home Hub $stamp")
        val pal = Db.newUser("pal$stamp", displayName = "Pal Friend")
        Db.join(b.getString("id"), pal.getString("id"))
        // Pal gets a server session; onlineHubsAndToolRows then waits to see Pal listed on Home.
        Db.signIn(pal)
        signIn(me.getString("username"))
        waitText("YOUR HUBS")
        return b.getString("id") to pal.getString("id")
    }

    @Test
    fun squadInviteAcceptAndDecline() {
        val me = Db.newUser("inv$stamp")
        Db.newBoard(me, "Invite Hub $stamp")
        val cap = Db.newUser("cap$stamp")
        // Both squads list me with the state invited.
        val yes = Db.newSquad(cap, "Yes Squad $stamp").also { Db.addToSquad(it, me.getString("id"), "invited") }
        val no = Db.newSquad(cap, "No Squad $stamp").also { Db.addToSquad(it, me.getString("id"), "invited") }
        signIn(me.getString("username"))
        waitText("SQUAD INVITES")
        // Accept is clicked on the first invite, which the assertions expect to be Yes Squad.
        val acceptButtons = views().filter { it is android.widget.TextView && it.isShown && it.text == "Accept" }
        acceptButtons.first().performClick()
        waitText("You are in")
        idle(700)
        waitFor("accepted invite gone") { !shown("Yes Squad $stamp") }
        // Accepting makes my squad row active, while declining removes the row entirely.
        assertEquals("active", Db.squadRow(yes, me.getString("id"))!!.getString("state"))
        tap("Decline")
        waitText("Declined")
        idle(700)
        waitFor("declined invite gone") { !shown("SQUAD INVITES") }
        assertEquals(null, Db.squadRow(no, me.getString("id")))
    }

    @Test
    fun onlineHubsAndToolRows() {
        val (bid, _) = home()
        waitText("Pal")
        assertTrue(shown("OWNER · 2 members"))
        tap("Members")
        waitFor("members screen") { !shown("YOUR HUBS") && shown("MEMBERS") }
        a.handleBack()
        waitText("YOUR HUBS")
        tap("Home Hub $stamp")
        // Tapping the hub opens its feed; selectTab returns to Home.
        waitFor("feed of the hub") { a.currentTab == "board" && a.board?.id == bid }
        a.selectTab("boards")
        waitText("Pal")
        tap("Pal")
        waitFor("profile pushed") { !shown("YOUR HUBS") }
        a.handleBack()
        waitText("YOUR HUBS")
    }

    @Test
    fun addAHubComingUpAndPullToRefresh() {
        val (bid, palId) = home()
        tap("+ Add a hub")
        waitText("Find your hub")
        a.handleBack()
        waitText("YOUR HUBS")
        // A gathering one day ahead only shows in coming-up after screenPollHook runs the screen's
        // poll at once.
        Db.newPin(bid, Db.users.values.first(), "gathering", "Friday raid", data = obj("starts_at" to System.currentTimeMillis() + 86_400_000))
        a.screenPollHook!!.invoke()
        waitText("Friday raid")
        tap("Friday raid")
        waitFor("pin detail pushed") { !shown("YOUR HUBS") }
        a.handleBack()
        waitText("YOUR HUBS")
        settle()
        // A hub joined on the server shows only after a pull to refresh.
        Db.newBoard(Db.users[palId]!!, "Second Hub $stamp").also { Db.join(it.getString("id"), a.me!!.id) }
        pull()
        waitText("Second Hub $stamp")
    }
}
