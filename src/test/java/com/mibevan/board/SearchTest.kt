/*
 * Tests the Search tab, public hub browsing and joining by code or link. search() switches to
 * Search when needed, types the query and idles 400 ms so the typing pause passes before results
 * load; waitRow tells a result row apart from the query in the field. Hubs, users and invites are
 * written straight into Db, and some are changed after the app has listed them, so the tests check
 * that the server's answer decides the outcome. noConnection stops StandIn and restarts it in
 * finally.
 */
package com.mibevan.board

import android.widget.EditText
import android.widget.TextView
import corkly.server.Db
import corkly.server.StandIn
import corkly.server.obj
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchTest : AppTest() {
    /**
     * A "z" plus the last 7 digits of nanoTime, so a search for it only matches names made in this
     * test.
     */
    private fun tag() = "z" + System.nanoTime().toString().takeLast(7)

    private fun newUser(): JSONObject = Db.newUser("u" + System.nanoTime().toString().takeLast(9))

    private fun hub(name: String, joinMode: String = "open", genre: String = ""): String =
        Db.newBoard(newUser(), name, joinMode = joinMode, genre = genre).getString("id")

    /** Types [q] into the Search tab and lets the pause pass. */
    private fun search(q: String) {
        // Taps Search unless the find tab is already showing with its single field.
        if (a.currentTab != "find" || fields().size != 1) tap("Search")
        fields()[0].setText(q)
        idle(400)
    }

    /** Waits for a result row named [name] (not the typed query). */
    private fun waitRow(name: String) = waitFor("row \"$name\"") { views().any { it is TextView && it !is EditText && it.isShown && it.text.toString() == name } }

    /**
     * Stores the invite under its code and returns it, so a test can revoke it later.
     */
    private fun invite(code: String, bid: String, by: JSONObject) =
        obj("id" to code, "code" to code, "board_id" to bid, "grant_role" to "member", "uses" to 0, "max_uses" to 0,
            "expires_at" to 0L, "revoked" to 0, "by" to by.getString("id")).also { Db.invites[code] = it }

    @Test
    fun searchShowsHubsPeopleAndPins() {
        val t = tag()
        val me = newUser()
        // A private hub owned by me still appears in my own search.
        val mine = Db.newBoard(me, "$t Den", visibility = "private")
        Db.newPin(mine.getString("id"), me, "post", "$t night")
        hub("$t Plains")
        val other = Db.newUser("o$t", displayName = "Olive $t")
        signIn(me.getString("username"))
        search(t)
        waitText("PINS")
        assertTrue(shown("HUBS") && shown("PEOPLE") && shown("$t Den") && shown("$t Plains") && shown("@o$t") && shown("$t night"))
        search("nothing$t")
        waitText("No results.")
        // Clearing the query brings back the prompt and hides "No results.".
        search("")
        assertTrue(shown("Find hubs, people and pins.") && !shown("No results."))

        search(t); waitText("@o$t")
        tap("@o$t")
        waitFor("the profile") { !shown("PEOPLE") && shown("Olive $t") }
        a.handleBack()
        search(t); waitText("$t night")
        tap("$t night")
        waitFor("the pin") { !shown("PEOPLE") && shown("$t night") }
    }

    @Test
    fun searchJoinsOpenHubsAndAsksByRequestHubs() {
        val t = tag()
        val open = hub("$t Open")
        val asked = hub("$t Asked", joinMode = "approval")
        // signIn() returns the username of a fresh user, which is used later to look up their id.
        val name = signIn()
        search("$t Open"); waitRow("$t Open")
        // An open hub joins straight from its row and switches into it.
        tap("Join")
        waitFor("switched into the hub") { a.board?.id == open && a.currentTab == "board" && shown("You are in") }

        search("$t Asked"); waitRow("$t Asked")
        // An approval hub's row opens a preview instead; the request stores a pending application
        // with its message.
        tap("$t Asked")
        waitText("Joins by request")
        tap("Ask to join")
        waitText("Ask to join $t Asked")
        fields().last().setText("Hi there")
        tap("Send request")
        waitText("Request sent")
        val me = Db.userByName(name)!!.getString("id")
        val app = Db.applications.single { it.getString("board_id") == asked && it.getString("user_id") == me }
        assertEquals("pending", app.getString("state")); assertEquals("Hi there", app.getString("message"))

        // A second request is refused.
        search("$t Asked"); waitRow("$t Asked")
        // Ask on the row opens the request form directly; the second send is refused and only one
        // application remains.
        tap("Ask"); tap("Send request")
        waitText("You already asked to join this hub.")
        assertEquals(1, Db.applications.count { it.getString("board_id") == asked && it.getString("user_id") == me })
    }

    @Test
    fun joinPublicRefusesRequestPrivateAndBanned() {
        val t = tag()
        // All three start open and public, so each row offers Join; the loop changes each hub on
        // the server after it is listed.
        val byRequest = hub("$t Alpha"); val private = hub("$t Bravo"); val banned = hub("$t Charlie")
        val name = signIn()
        val me = Db.userByName(name)!!.getString("id")
        Db.join(banned, me).put("banned", 1)
        // The hubs change after they were listed: the server decides.
        for ((bid, msg) in listOf(byRequest to "Ask to join instead.", private to "This hub is private.", banned to "You can't join that hub.")) {
            val b = Db.boards[bid]!!
            search(b.getString("name")); waitRow(b.getString("name"))
            if (bid == byRequest) b.put("join_mode", "approval")
            if (bid == private) b.put("visibility", "private")
            tap("Join")
            waitText(msg)
            // Each refusal shows its own message, and Db.member finds no membership afterwards.
            assertNull(Db.member(bid, me))
        }
    }

    @Test
    fun browseFiltersPreviewsJoinsAndOpens() {
        val t = tag()
        val spook = hub("$t Spook", genre = "Horror")
        hub("$t Drift", genre = "Racing")
        signIn()
        waitText("Find your hub")
        tap("Browse public hubs")
        waitText("$t Drift")
        assertTrue(shown("$t Spook"))
        // Horror keeps only Spook; All brings Drift back.
        tap("Horror")
        waitFor("the genre filter") { shown("$t Spook") && !shown("$t Drift") }
        tap("All")
        waitText("$t Drift")
        // The browse list has its own text filter in its first field, with the same 400 ms pause.
        fields()[0].setText("$t Spook")
        idle(400)
        waitFor("the search filter") { shown("$t Spook") && !shown("$t Drift") }

        tap("$t Spook")
        waitText("Open to join")
        tap("Join hub")
        waitFor("switched into the hub") { a.board?.id == spook && a.currentTab == "board" && shown("You are in") }

        // Home's Add a hub tile opens the same chooser; a joined hub previews with Open hub.
        tap("Home")
        tap("+ Add a hub")
        tap("Browse public hubs")
        fields()[0].setText("$t Spook"); idle(400)
        waitText("JOINED")
        tap("$t Spook")
        tap("Open hub")
        waitFor("the hub opened") { a.currentTab == "board" && a.board?.id == spook }
    }

    @Test
    fun joinByCodeOrLink() {
        val t = tag()
        val host = Db.newUser("h$t", displayName = "Hana $t")
        // A private, invite-only hub that is reached through its codes.
        val bid = Db.newBoard(host, "$t Coded", visibility = "private", joinMode = "invite").getString("id")
        invite("C$t", bid, host)
        val stale = invite("S$t", bid, host)
        signIn()
        waitText("Find your hub")
        tap("Join with a code")
        fields()[0].setText("NOPE$t")
        tap("Look it up")
        waitText("That code does not work.")
        // A full join link is accepted in the code field as well as a bare code.
        fields()[0].setText("https://hubs.example/join/C$t")
        tap("Look it up")
        waitText("1 member · run by Hana $t")
        assertTrue(shown("$t Coded"))
        tap("Join this hub")
        waitFor("switched into the hub") { a.board?.id == bid && a.currentTab == "board" && shown("You are in") }

        // A code that dies between the look-up and the join lands on the bad-invite screen.
        tap("Home"); tap("+ Add a hub"); tap("Join with a code")
        fields()[0].setText("S$t")
        tap("Look it up")
        waitText("Join this hub")
        stale.put("revoked", 1)
        tap("Join this hub")
        waitText("That invite doesn't work")
        a.handleBack()
        waitText("YOUR HUBS")
    }

    @Test
    fun noConnection() {
        val t = tag()
        val host = newUser()
        invite("N$t", Db.newBoard(host, "$t Far").getString("id"), host)
        signIn()
        tap("Join with a code")
        fields()[0].setText("N$t")
        tap("Look it up")
        waitText("Join this hub")
        // With the server down, both the join and a later search show their failure messages.
        StandIn.stop()
        try {
            tap("Join this hub")
            waitText("Couldn't reach Mibevan. Check your connection.")
            a.handleBack()
            search(t)
            waitText("Search failed.")
        } finally { StandIn.start() }
    }
}
