/*
 * Drives the profile and account screens through taps and checks each outcome both on screen and
 * in the Db tables. Every test signs in a fresh user from signInQ, whose display name starts with
 * Q, so openMe can find the top avatar by its "Q" letter and climb to a clickable parent. Setup
 * lambdas write Db rows before sign-in, so the first screens already include them. openAccount
 * adds two more sessions named Laptop and Tablet for the session tests to revoke, and tokensOf
 * counts a user's remaining tokens by filtering Db.tokens on user_id.
 */
package com.mibevan.board

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import corkly.server.Billing
import corkly.server.Db
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    /**
     * The !! throws rather than returning null when no user has that name, so a wrong name fails
     * at the lookup.
     */
    private fun user(name: String): JSONObject = Db.userByName(name)!!

    /** Signs in as a new user whose display name starts with Q, so the top avatar shows "Q"; [setup] runs first. */
    private fun signInQ(setup: (JSONObject) -> Unit = {}): JSONObject {
        // The last nine digits of nanoTime make a clash between tests unlikely while keeping the
        // leading q; nanoTime 1234567890123 gives "q567890123".
        val name = "q" + System.nanoTime().toString().takeLast(9)
        // setup sees the new row before signIn, so any memberships or squads it adds exist when
        // the app first loads.
        setup(Db.newUser(name, displayName = "Quinn $name"))
        signIn(name)
        return user(name)
    }

    /** Taps the top bar's avatar: my own profile. */
    private fun openMe() {
        // Matches the exact text "Q" among shown TextViews, the initial of "Quinn …"; first throws
        // if none is shown, failing the test here.
        var v: View? = views().first { it is TextView && it.isShown && it.text == "Q" }
        // The letter may not carry the listener itself, so the loop climbs parents until one does;
        // if none does, v ends null and the !! below fails.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        // Waiting for "Edit profile" lets every caller start from a loaded profile screen.
        waitText("Edit profile")
    }

    private fun openAccount(): JSONObject {
        val me = signInQ()
        // These two sessions come on top of the one signIn made, giving the Account list rows
        // named Laptop and Tablet; waiting on Laptop confirms the list loaded.
        Db.signIn(me, "Laptop"); Db.signIn(me, "Tablet")
        openMe(); tap("Account")
        waitText("Laptop")
        return me
    }

    /**
     * Reads Db.tokens at call time, so the count reflects sessions revoked through the screens.
     */
    private fun tokensOf(u: JSONObject) = Db.tokens.values.filter { it.getString("user_id") == u.getString("id") }

    @Test
    fun someonesProfileShowsItsHeaderFollowsAndAddsAFriend() {
        val ola = Db.newUser("ola" + System.nanoTime(), displayName = "Ola Berg").put("bio", "Raids on Fridays")
        val hub = Db.newBoard(ola, "Ola's hub")
        // 3 attended of 4 committed is what the header shows below as "75% · 3 of 4".
        Db.members[hub.getString("id")]!![ola.getString("id")]!!.put("attended", 3).put("committed", 4)
        // mara following Ola gives the "1 followers" count asserted later; user() throws if mara
        // is not in Db.
        Db.follows.add(user("mara").getString("id") to ola.getString("id"))
        Db.newPin(hub.getString("id"), ola, "clip", "Ace round", data = JSONObject().put("duration", "0:42"))
        // Joining Ola's hub before sign-in makes the viewer a member of the hub that holds Ola's
        // clip.
        val me = signInQ { Db.join(hub.getString("id"), it.getString("id")) }
        // The (follower, followed) pair is what the test looks for in Db.follows and
        // Db.friendRequests after each tap.
        val pair = me.getString("id") to ola.getString("id")
        a.actOpenUser(ola.getString("id"))
        waitText("@" + ola.getString("username"))
        assertTrue(shown("Raids on Fridays") && shown("1 followers · 0 following · 0 friends"))
        assertTrue(shown("Showed-Up · 75% · 3 of 4") && views().any { it is RingView })
        waitText("RECENT CLIP")
        assertTrue(shown("Ace round") && shown("0:42"))
        tap("Follow")
        // Waits on both the button label and the Db pair; the follow also leaves Ola a
        // notification of type follow, checked next.
        waitFor("following") { shown("Following") && pair in Db.follows }
        assertEquals("follow", Db.notifications[ola.getString("id")]!![0].getString("type"))
        tap("Following")
        // An exact-text match tells the Follow button apart from the Following label, which begins
        // with the same letters.
        waitFor("unfollowed") { views().any { it is TextView && it.isShown && it.text == "Follow" } }
        assertFalse(pair in Db.follows)
        tap("Add friend")
        waitFor("the request") { views().any { it is TextView && it.isShown && it.text == "Request sent" } && pair in Db.friendRequests }
    }

    @Test
    fun sendAPinMessageAddToSquadReportAndBlock() {
        val pia = Db.newUser("pia" + System.nanoTime(), displayName = "Pia Lund")
        val me = signInQ {
            // first throws if no board is named Night Raid Crew; the squad Owls is what Add to
            // squad offers later.
            Db.join(Db.boards.values.first { b -> b.getString("name") == "Night Raid Crew" }.getString("id"), it.getString("id"))
            Db.newSquad(it, "Owls")
        }
        val open = { a.actOpenUser(pia.getString("id")); waitText("@" + pia.getString("username")) }
        // Takes the last shown clickable ImageView as the overflow dots, then calls idle() so the
        // menu is there for the next tap.
        val dots = { views().last { it is ImageView && it.isShown && it.hasOnClickListeners() }.performClick(); idle() }
        open(); tap("Send a pin")
        waitText("Raid night is Friday")
        tap("Raid night is Friday")
        waitText("Sent to Pia Lund")
        tap("Message")
        waitFor("the thread") { shown("PIA LUND") && shown("/pin/") }
        // Back from the thread, then open() again, so the squad invite starts from the profile.
        a.handleBack(); open()
        tap("Add to squad"); tap("Owls")
        waitText("Invite sent to Pia Lund")
        dots(); tap("Report"); tap("Harassment")
        waitText("Report sent. Officers will look at it.")
        // last() is the report this tap made, as the test adds no other; comparing all six fields
        // in one list shows every mismatch at once.
        val r = Db.reports.last()
        assertEquals(listOf("user", pia.getString("id"), "Harassment", "Pia Lund", me.getString("id"), "open"),
            listOf("kind", "target_id", "reason", "excerpt", "reporter_id", "state").map { r.getString(it) })
        dots(); tap("Block")
        waitText("Block Pia Lund?")
        tap("Confirm")
        waitText("Blocked.")
        assertTrue((me.getString("id") to pia.getString("id")) in Db.blocks)
        // Once blocked, Pia's profile no longer shows her @handle.
        assertFalse(shown("@" + pia.getString("username")))
    }

    @Test
    fun myProfileLeadsToPeopleAccountSafetyAndPullIn() {
        // The squad is created in Night Raid Crew, the hub raid names, after joining it.
        signInQ { q ->
            val raid = Db.boards.values.first { it.getString("name") == "Night Raid Crew" }.getString("id")
            Db.join(raid, q.getString("id")); Db.newSquad(q, "Owls", raid)
        }
        openMe()
        assertTrue(shown("YOU") && shown("YOUR SQUADS") && shown("Get Plus"))
        tap("Owls")
        waitText("OWLS")
        a.handleBack()
        // Back from the squad room lands on the profile: the OWLS heading is gone and YOU shows
        // again.
        assertTrue(shown("Edit profile") && shown("Owls") && shown("YOU") && !shown("OWLS"))
        tap("People")
        waitText("PEOPLE")
        a.handleBack(); openMe(); tap("Account")
        tap("Safety")
        waitText("You haven't blocked anyone.")
        a.handleBack()
        // Back from Safety goes one level, to Account, not to the profile.
        assertTrue(shown("ACCOUNT") && shown("Sign out everywhere else") && !shown("SAFETY"))
        a.handleBack(); openMe(); tap("Pull in")
        // With Owls as the user's only squad, Pull in is expected to show both the toast and a
        // room titled after it.
        waitText("Pulled Owls in")
        waitText("Room · Owls")
    }

    @Test
    fun editProfileUploadsAPhotoAndSaves() {
        val me = signInQ()
        openMe(); tap("Edit profile")
        tap("Change photo")
        // The image is three arbitrary bytes; the test checks only the stored avatar_url, not the
        // picture.
        val pic = File.createTempFile("face", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Change photo starts an activity for a result; Robolectric's shadow returns that intent
        // and receiveResult answers it with RESULT_OK and the file Uri.
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        waitText("Saved · that's your new photo")
        // me is the live Db row, so the new avatar_url is visible without reloading.
        assertTrue(me.getString("avatar_url").startsWith("/api/media/"))
        // fields() is destructured in order: name first, bio second.
        val (name, bio) = fields()
        // A name of a single space is expected to be refused with "Add a name".
        name.setText(" "); tap("Save")
        waitText("Add a name")
        name.setText("Quinn Vale"); bio.setText("Night owl"); tap("Away"); tap("Save")
        waitText("Profile saved")
        waitFor("the fresh profile") { shown("Quinn Vale") && shown("Night owl") && shown("Away") && shown("Edit profile") }
        // The Away chip is stored as status "idle", so the label and the stored value differ.
        assertEquals(listOf("Quinn Vale", "idle"), listOf(me.getString("display_name"), me.getString("status")))
    }

    @Test
    fun accountChangesThePasswordAndSignsOutOtherSessions() {
        val me = openAccount()
        assertTrue(shown("Tablet") && shown("THIS DEVICE"))
        // The inputs are taken before any tap so the later setText calls edit the same current and
        // new fields.
        val (cur, new) = fields()
        tap("Change password")
        // With both fields empty the prompt is checked with shown at once, without a wait.
        assertTrue(shown("Fill in both"))
        cur.setText("wrong one"); new.setText("newpass1"); tap("Change password")
        waitText("Your current password is wrong.")
        // corkboard is the starting password, still unchanged after the wrong attempt.
        assertEquals("corkboard", me.getString("password"))
        cur.setText("corkboard"); tap("Change password")
        waitText("Password changed. Other sessions are signed out.")
        waitFor("the list without the others") { !shown("Laptop") && !shown("Tablet") }
        // Only this device's token remains; the Laptop and Tablet tokens from openAccount are
        // gone.
        assertEquals(1, tokensOf(me).size)
        assertEquals("newpass1", me.getString("password"))
    }

    @Test
    fun accountSignsSessionsOutOneOrAllThenItself() {
        val me = openAccount()
        // The session row is two parents above the Laptop label, and its last child is tapped to
        // revoke that session.
        val laptopRow = view("Laptop").parent.parent as android.view.ViewGroup
        laptopRow.getChildAt(laptopRow.childCount - 1).performClick()
        waitText("Session revoked")
        waitFor("Laptop gone") { !shown("Laptop") }
        // The token signIn made carries device "Android"; with Laptop revoked, it and Tablet
        // remain in that order.
        assertEquals(listOf("Android", "Tablet"), tokensOf(me).map { it.getString("device") })
        tap("Sign out everywhere else")
        waitText("Other sessions signed out")
        waitFor("Tablet gone") { !shown("Tablet") }
        // With no other sessions left, a second tap only shows "No other sessions", checked
        // without a wait.
        tap("Sign out everywhere else")
        assertTrue(shown("No other sessions"))
        tap("Sign out")
        // The sign-in form is recognised by its PASSWORD label.
        waitText("PASSWORD")
        assertTrue(a.me == null)
    }

    @Test
    fun deleteAccountAfterAConfirm() {
        val me = openAccount()
        tap("Delete account")
        waitText("Delete your account?")
        // The confirm button has the same label as the row that opened the prompt.
        tap("Delete account")
        waitText("Account deleted.")
        assertTrue(shown("PASSWORD") && a.me == null)
        assertFalse(Db.users.containsKey(me.getString("id")))
        // Deletion removes every token of the account, not only this device's.
        assertTrue(tokensOf(me).isEmpty())
    }

    @Test
    fun plusShowsEachBillingAnswer() {
        // Billing.live is static state; finally sets it back to true even if an assertion fails,
        // so it does not carry into later tests.
        try {
            signInQ(); openMe(); tap("Get Plus")
            // The first tap opens the Plus screen; the exact-text wait finds its checkout button,
            // which has the same "Get Plus" label.
            waitFor("the checkout button") { views().any { it is TextView && it.isShown && it.text == "Get Plus" } }
            tap("Get Plus")
            // With payments live, the first checkout is expected to fail with the nothing-charged
            // message.
            waitText("The payment didn't go through. Nothing was charged.")
            Billing.live = false
            tap("Get Plus")
            waitText("Payments aren't live yet · checkout opens when they are.")
            // Leaving and reopening Plus with live false shows a different message than the
            // in-screen tap did.
            a.goBack(); openMe(); tap("Get Plus")
            waitText("Checkout opens soon")
        } finally { Billing.live = true }
        val me = a.me!!.username
        // Marking the Db row as Plus and then relaunching makes the app load the account again.
        user(me).put("plus", true).put("plus_plan", "Yearly")
        launch(); idle(2300)
        // Waits on both the Plus flag and the Q avatar, because openMe below needs the avatar.
        waitFor("signed in again") { a.me?.plus == true && shown("Q") }
        openMe()
        assertTrue(shown("PLUS"))
        tap("On")
        waitText("You have Plus")
        assertTrue(shown("Yearly") && shown("You're on Plus"))
    }
}
