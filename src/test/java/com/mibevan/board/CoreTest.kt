/*
 * Drives the app's start-up, sign-in, account creation, stored-session restore, sign-out, invite
 * links and live presence. Each test seeds its own users and hubs straight into Db, works the UI
 * through the AppTest helpers by tapping visible labels, and then checks both screen text and
 * server state such as Db.tokens, Db.pins or Db.member. Usernames carry a nanoTime suffix so tests
 * that share one Db don't collide. StandIn.faults sets an error code for a path and StandIn.stop
 * makes the server unreachable; a test that stops it restarts it in finally so later tests find it
 * running.
 */
package com.mibevan.board

import android.content.Context
import corkly.server.Db
import corkly.server.StandIn
import corkly.server.obj
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class CoreTest : AppTest() {
    /**
     * Idles 2300 ms, which is past the point where splashHoldsThenAuth finds the splash gone
     * (between 1400 and 1900 ms), and then waits for the PASSWORD field. A given link is passed on
     * to launch.
     */
    private fun authScreen(link: String? = null) { launch(link); idle(2300); waitText("PASSWORD") }

    private fun submit(user: String, pass: String, button: String = "Sign in") {
        // Expects the username field first and the password field second. The button label lets
        // the same helper either sign in or create an account.
        fields()[0].setText(user); fields()[1].setText(pass)
        tap(button)
    }

    /**
     * Saves a token under "token" in the "mibevan" preferences as if it came from an earlier
     * session; commit writes it synchronously, so the next launch can read it.
     */
    private fun storedToken(token: String) = RuntimeEnvironment.getApplication()
        .getSharedPreferences("mibevan", Context.MODE_PRIVATE).edit().putString("token", token).commit()

    private fun hub(owner: JSONObject, name: String) = Db.newBoard(owner, name).getString("id")

    @Test
    fun splashHoldsThenAuth() {
        launch()
        // Only the splash is on screen here.
        assertTrue(texts().contains("corkly"))
        // The splash holds the screen alone: no chrome, nothing to tap.
        assertTrue(views().none { it.isShown && it.hasOnClickListeners() })
        // At 1400 ms the auth screen must still be hidden and at 1900 ms it must be shown, which
        // brackets the moment the splash hands over.
        idle(1400)
        assertFalse(shown("PASSWORD"))
        idle(500)
        assertTrue(shown("PASSWORD"))
    }

    @Test
    fun createAccountLandsOnTheEntryChooser() {
        authScreen()
        tap("Create account")
        // nanoTime modulo 100000 keeps the username short while making a clash with a name from an
        // earlier run unlikely.
        submit("newcomer" + System.nanoTime() % 100000, "secret1", "Create account")
        // A new account has no hubs, so it lands on the entry chooser rather than on Home.
        waitText("Find your hub")
        assertNotNull(a.me)
        assertEquals(a.me!!.id, Session.userId)
    }

    @Test
    fun signInRefusals() {
        authScreen()
        // Empty fields are refused at once, so the message is checked without waiting.
        submit("", "")
        assertTrue(shown("Enter a username and password."))
        // A wrong password needs the server's answer, so its message is waited for; no user is set
        // after either refusal.
        submit("mara", "wrong")
        waitText("That username and password do not match.")
        assertNull(a.me)
    }

    @Test
    fun signInWithAHubLandsOnHomeAndFlushesTheQueue() {
        // Users from Db.newUser sign in with the password corkboard, as used below.
        val u = Db.newUser("lander" + System.nanoTime() % 100000)
        val bid = hub(u, "Landing Hub")
        authScreen()
        // The pin is queued before sign-in. A sign-in that has a hub must send it, show the
        // notice, store it under that hub and empty the queue.
        Session.enqueue(bid, JSONObject().put("type", "post").put("title", "Queued while offline"))
        submit(u.getString("username"), "corkboard")
        waitText("YOUR HUBS")
        waitText("Sent 1 queued pin")
        assertTrue(Db.pins.values.any { it.getString("board_id") == bid && it.getString("title") == "Queued while offline" })
        assertEquals(0, Session.queuedCount())
    }

    @Test
    fun storedTokenRestoresOrFallsBackToAuth() {
        val u = Db.newUser("restored" + System.nanoTime() % 100000)
        hub(u, "Restored Hub")
        Db.newSquad(u, "Restored Squad")
        // Saves a real server token, so launch should skip the auth screen and restore u together
        // with the hub.
        storedToken(Db.signIn(u))
        launch(); idle(2300)
        waitText("Restored Hub")
        assertEquals(u.getString("id"), a.me?.id)
        // A passing server error on a return keeps the hubs; at a start it keeps the stored session.
        StandIn.faults["/api/boards"] = 503
        // Calling onResume directly simulates a return to the app while the hub list fails with a
        // 503; the boards already loaded must stay.
        android.app.Instrumentation().callActivityOnResume(a); settle()
        assertEquals(listOf("Restored Hub"), a.boards.map { it.name })
        StandIn.faults["/api/squads"] = 503
        var reloaded = false
        // With squads failing as well, loadBoards must still call its callback and keep the
        // earlier squad list.
        a.loadBoards { reloaded = true }
        waitFor("the reload") { reloaded }
        assertEquals(listOf("Restored Squad"), a.squads.map { it.name })
        val token = Session.token
        // A failing /api/me at start shows the auth screen but keeps the stored token unchanged,
        // so a later start can still restore the session.
        StandIn.faults["/api/me"] = 503
        launch(); idle(2300)
        waitText("PASSWORD")
        assertEquals(token, Session.token)

        // A token the server doesn't know is cleared to an empty string on start.
        storedToken("no-such-token")
        launch(); idle(2300)
        waitText("PASSWORD")
        assertEquals("", Session.token)
    }

    @Test
    fun signOutEndsTheSessionAndReturnsToAuth() {
        signIn()
        val token = Session.token
        a.signOut()
        waitText("PASSWORD")
        assertNull(a.me)
        // The local token is waited for because it may clear after the screen has changed; the
        // server must also drop the token from Db.tokens.
        waitFor("local session cleared") { Session.token == "" }
        assertFalse(Db.tokens.containsKey(token))
    }

    @Test
    fun inviteLinkWhileSignedOutCarriesThroughSignIn() {
        val owner = Db.newUser("host" + System.nanoTime() % 100000)
        val bid = hub(owner, "Linked Hub")
        // The invite is stored under its id "i1", while the link uses its code LINK42.
        Db.invites["i1"] = obj("id" to "i1", "code" to "LINK42", "board_id" to bid, "grant_role" to "member", "uses" to 0, "by" to owner.getString("id"))
        val guest = Db.newUser("guest" + System.nanoTime() % 100000)
        authScreen()
        // A join link opened while signed out names the hub on the auth screen; after sign-in the
        // join prompt follows without the link being opened again.
        openLink("https://links.example/join/LINK42")
        waitText("Sign in to join Linked Hub")
        submit(guest.getString("username"), "corkboard")
        waitText("Join Linked Hub?")
        tap("Join hub")
        waitFor("switched into the hub") { a.board?.id == bid && a.currentTab == "board" }
        assertNotNull(Db.member(bid, guest.getString("id")))
    }

    @Test
    fun inviteLinkErrors() {
        signIn()
        // An unknown code still gets the generic join prompt; the failure only shows once Join hub
        // is tapped, and Go to Home returns to the hub list.
        openLink("https://links.example/join/NOPE")
        waitText("Join this hub?")
        tap("Join hub")
        waitText("That invite doesn't work")
        tap("Go to Home")
        waitText("YOUR HUBS")

        openLink("https://links.example/join/NOPE")
        waitText("Join this hub?")
        // With the server stopped, the join shows the connection error; finally restarts the
        // server even if the wait fails.
        StandIn.stop()
        try {
            tap("Join hub")
            waitText("Couldn't reach Corkly · check your connection")
        } finally { StandIn.start() }
    }

    @Test
    fun presenceBadgeAndSocketReachTheServer() {
        val name = "present" + System.nanoTime() % 100000
        // The server record is set to dnd before sign-in; the last step expects the app to write
        // this status back.
        val u = Db.newUser(name).put("status", "dnd")
        hub(u, "Live Hub")
        signIn(name)
        waitFor("socket up") { a.ws?.up == true }
        var got: JSONObject? = null
        // screenWsHook receives socket messages, so the test can see a board broadcast arrive.
        a.screenWsHook = { got = it }
        StandIn.toBoard(a.board!!.id, JSONObject().put("t", "pin.created"))
        waitFor("socket message") { got?.optString("t") == "pin.created" }

        // One follow notification must show up as a badge reading 1.
        Db.notify(u.getString("id"), "follow", obj("by_name" to "Mara"))
        idle(5000)
        waitFor("badge") { texts().contains("1") }

        // Overwriting the status on the server and idling 45 s checks that the app's heartbeat
        // sends its status again, bringing it back to dnd.
        u.put("status", "online")
        idle(45_000)
        waitFor("heartbeat") { u.getString("status") == "dnd" }
    }
}
