/*
 * Tests the app's messaging, squad chat, people and alerts screens end to end against the
 * in-process Db. Each test sets up users, squads, boards, blocks or notifications directly in Db
 * and signs in as one user. It then taps through the screens and checks both what is shown and
 * what Db holds afterwards. Helpers find a view by its text and climb the view tree to the
 * ancestor that has a click listener or shows a given label. Every direct read or write of Db is
 * wrapped in synchronized(Db), so it does not interleave with other code that locks the same
 * object.
 */
package com.mibevan.board

import android.view.View
import android.widget.TextView
import corkly.server.Db
import corkly.server.obj
import corkly.server.sendDm
import corkly.server.sendSquadMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SocialTest : AppTest() {
    /**
     * The last six digits of the nanosecond clock, read once per test instance and appended to
     * every display name and squad or board name. The text checks then match only this test's rows
     * and not rows left in the shared Db by other tests. For example, a clock ending in 123456
     * gives a signed-in user named "Me 123456".
     */
    private val tag = System.nanoTime().toString().takeLast(6)
    /**
     * The username comes from a separate clock read and keeps nine digits, so users made one after
     * another get distinct usernames even though their display names share one tag.
     */
    private fun person(name: String) = synchronized(Db) { Db.newUser("p" + System.nanoTime().toString().takeLast(9), displayName = "$name $tag") }
    private val JSONObject.id get() = getString("id")
    /**
     * Sends straight through the server function rather than the UI, so the signed-in screen only
     * learns of the message on its own, which is why tests idle before looking for it.
     */
    private fun dm(from: JSONObject, to: JSONObject, body: String) = synchronized(Db) { sendDm(from, to.id, body) }
    private fun signInAs(u: JSONObject) = signIn(u.getString("username"))
    /**
     * Copies the list while holding the lock, so the caller can inspect it afterwards; a user with
     * no entry gives an empty list instead of null.
     */
    private fun notifs(u: JSONObject) = synchronized(Db) { Db.notifications[u.id]?.toList() ?: emptyList() }

    /**
     * Only TextViews that are currently shown count, so hidden labels in the subtree never satisfy
     * an "in texts" check.
     */
    private fun texts(v: View) = views(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** The row that shows [text]: its nearest clickable ancestor. */
    private fun rowOf(text: String): View {
        // Climbs until a view with a click listener is found; if none exists up to the window's
        // root, the root's parent is not a View and the cast throws, failing the test.
        var v = view(text)
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    /** Taps [label] inside the part of the screen that shows [text]. */
    private fun tapIn(text: String, label: String) {
        // Climbs from the text's own view only until the subtree shows the label. The tap then
        // hits the button in that row and not a button with the same label in another row, such as
        // the Accept beside a different request.
        waitText(text)
        var r: View = view(text)
        while (label !in texts(r)) r = r.parent as View
        views(r).first { it is TextView && it.text.toString() == label }.performClick()
        idle()
    }

    /**
     * Throws if no field with the hint Message is on screen, so calling send outside a thread or
     * chat fails fast.
     */
    private fun box() = fields().first { it.hint == "Message" }
    private fun send(text: String) { box().setText(text); tap("Send") }
    /**
     * A send counts as done only when the box is empty and the text is shown; a refused send keeps
     * its text in the box, so it never satisfies this.
     */
    private fun sent(text: String) = waitFor("sent") { box().text.isEmpty() && shown(text) }

    /**
     * Of the two squads, the signed-in user is active in one and only invited to the other. The
     * Messages tab must list the active one and the DM thread but not the pending squad. The
     * thread's row must count the two DMs as unread.
     */
    @Test
    fun messagesTabShowsSquadsAndThreadsLive() {
        val me = person("Me"); val ana = person("Ana")
        synchronized(Db) {
            Db.addToSquad(Db.newSquad(ana, "Owls $tag"), me.id)
            Db.addToSquad(Db.newSquad(ana, "Pending $tag"), me.id, "invited")
        }
        dm(ana, me, "see you at 9"); dm(ana, me, "bring snacks")
        signInAs(me)
        tap("Messages")
        waitText("bring snacks")
        assertTrue(shown("Owls $tag") && shown("Ana, Me"))
        assertFalse(shown("Pending $tag"))
        assertTrue("2" in texts(rowOf("Ana $tag")))
        // This DM is sent while the tab is already open; idle(5000) gives the screen time to pick
        // it up without any tap.
        dm(ana, me, "running late")
        idle(5000)
        waitText("running late")
        tap("Ana $tag")
        waitFor("the thread") { shown("see you at 9") && shown("running late") && fields().any { it.hint == "Message" } }
        // After coming back from the thread, the tab is still messages and the row no longer shows
        // 3, the count that three unread DMs would give; opening the thread is expected to clear
        // it.
        a.handleBack()
        waitText("running late")
        assertEquals("messages", a.currentTab)
        assertFalse("3" in texts(rowOf("Ana $tag")))
    }

    /**
     * Checks that whitespace is never sent, that a sent text reaches the other user as a
     * notification, and that after a block the send is refused and the typed text stays in the
     * box.
     */
    @Test
    fun dmThreadSendsOnlyRealTextAndKeepsItWhenRefused() {
        val me = person("Me"); val bo = person("Bo")
        dm(bo, me, "hi there")
        signInAs(me)
        tap("Messages"); waitText("hi there"); tap("Bo $tag")
        waitFor("the thread") { fields().any { it.hint == "Message" } && shown("hi there") }
        // Three spaces are typed; after 300 ms the other user still has no notification, so
        // whitespace-only text goes nowhere.
        send("   ")
        idle(300)
        assertTrue(notifs(bo).isEmpty())
        send("hello")
        sent("hello")
        // Mine sits at the right, theirs at the left, each as wide as its text.
        idle(100)
        val (mine, theirs) = listOf(view("hello"), view("hi there"))
        assertTrue(mine.left > 0 && theirs.left == 0 && theirs.width < (theirs.parent as View).width)
        // The reply reaches the other user as a notification whose data.body holds the text.
        assertEquals("hello", notifs(bo).first().getJSONObject("data").getString("body"))
        dm(bo, me, "live line")
        idle(5000)
        waitText("live line")
        // The pair is stored blocker first, as the /blocks route stores it: here the other user
        // blocks the signed-in one, and the next send must be refused.
        synchronized(Db) { Db.blocks.add(bo.id to me.id) }
        send("still there?")
        waitText("You can't message this person.")
        assertEquals("still there?", box().text.toString())
        // The count stays at one, because the refused send added no notification.
        assertEquals(1, notifs(bo).size)
    }

    /**
     * The squad is tied to the hub through its third argument. The squad message posted in setup
     * is what creates the alert followed here. The chat's Room button reports no room until a live
     * booth pin exists on that hub.
     */
    @Test
    fun squadChatOpensFromItsAlert() {
        val me = person("Me"); val cy = person("Cy")
        val hub = synchronized(Db) { Db.newBoard(cy, "Dawn hub $tag").also { Db.join(it.id, me.id) } }
        synchronized(Db) { Db.newSquad(cy, "Dawn $tag", hub.id).also { Db.addToSquad(it, me.id); sendSquadMessage(it, cy, "raid at 8") } }
        signInAs(me)
        tap("Alerts")
        // The alert text is the sender's name, " in ", the squad name, a colon and the message
        // body.
        waitText("Cy $tag in Dawn $tag: raid at 8")
        tap("Cy $tag in Dawn $tag: raid at 8")
        waitFor("the squad chat") { shown("Room") && shown("raid at 8") && shown("Cy $tag") }
        // The test expects opening the alert to set is_read to 1 on the first of the signed-in
        // user's notifications.
        waitFor("read") { notifs(me).first().getInt("is_read") == 1 }
        send("on my way")
        sent("on my way")
        assertEquals("on my way", notifs(cy).first().getJSONObject("data").getString("body"))
        tap("Room")
        waitText("No room on that hub yet")
        // The pin is created only after the first Room tap, so the same button is checked both
        // without and with a live room.
        val room = synchronized(Db) { Db.newPin(hub.id, cy, "booth", "Dawn room", status = "live") }
        tap("Room")
        waitFor("the room") { a.boothPin?.id == room.id }
    }

    /**
     * Two friends are available; the picker filters by typed text, refuses to send without a
     * picked friend or without a body, and opens the thread once both are given.
     */
    @Test
    fun newMessageGoesToAPickedFriend() {
        val me = person("Me"); val di = person("Di"); val ed = person("Ed")
        synchronized(Db) { Db.befriend(me.id, di.id); Db.befriend(me.id, ed.id) }
        signInAs(me)
        tap("Messages"); tap("New message")
        waitText("Ed $tag")
        assertTrue(shown("Di $tag"))
        // Typing a fragment of one friend's name hides the other friend's row.
        fields()[0].setText("ed"); idle()
        assertFalse(shown("Di $tag"))
        fields()[0].setText("nobody"); idle()
        waitText("No friends match.")
        tap("Send")
        waitText("Pick a friend from the list.")
        // Clearing the filter brings the list back. Tapping a friend fills the first field with @
        // and their username, not their display name.
        fields()[0].setText(""); idle()
        tap("Ed $tag")
        assertEquals("@" + ed.getString("username"), fields()[0].text.toString())
        tap("Send")
        waitText("Write a message first")
        // The second field holds the message body; the first is the recipient.
        fields()[1].setText("yo")
        tap("Send")
        waitFor("the thread") { fields().any { it.hint == "Message" } && shown("yo") }
        // Back from the new thread returns to the New message screen and stays in the messages
        // tab.
        a.handleBack()
        waitText("New message")
        assertEquals("messages", a.currentTab)
    }

    /** My profile (the top bar's avatar), then People. */
    private fun openPeople() {
        // Every test here signs in as a user whose display name starts with "Me", so the avatar
        // shows the letter M; the loop climbs to its clickable ancestor as rowOf does.
        var v: View = views().first { it is TextView && it.isShown && it.text == "M" }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        waitText("Edit profile")
        tap("People")
    }

    @Test
    fun peopleHandlesRequestsSearchAndRooms() {
        val me = person("Me"); val fay = person("Fay"); val gus = person("Gus"); val hal = person("Hal")
        val ivy = person("Ivy Quill"); val jon = person("Jon Quill")
        synchronized(Db) {
            // Requests are (from, to) pairs: two are addressed to the signed-in user and one is
            // sent by them.
            Db.friendRequests.add(fay.id to me.id); Db.friendRequests.add(gus.id to me.id); Db.friendRequests.add(me.id to hal.id)
            Db.blocks.add(jon.id to me.id)
            val hub = Db.newBoard(fay, "Fay hub $tag").also { Db.join(it.id, me.id) }
            val room = Db.newPin(hub.id, fay, "booth", "Fay room $tag", status = "live")
            // The in_room object is put straight onto that user's stored JSON. The last step
            // expects the People row to offer Join room into this live booth from it.
            fay.put("in_room", obj("booth_id" to room.id, "title" to "Fay room $tag", "board_id" to hub.id))
        }
        signInAs(me)
        openPeople()
        waitText("Hal $tag")
        tapIn("Fay $tag", "Accept")
        waitText("You and Fay $tag are friends")
        assertEquals("friends", Db.friendState(me.id, fay.id))
        // Declining an incoming request and cancelling an outgoing one both remove the row and
        // leave the friend state as none.
        tapIn("Gus $tag", "Decline")
        waitFor("declined") { !shown("Gus $tag") }
        tapIn("Hal $tag", "Cancel")
        waitFor("cancelled") { !shown("Hal $tag") }
        assertEquals("none", Db.friendState(me.id, gus.id))
        assertEquals("none", Db.friendState(me.id, hal.id))
        // All six users share the tag, but only the two whose names contain the shared surname
        // match this search.
        fields()[0].setText("Quill $tag")
        waitText("Jon Quill $tag")
        tapIn("Ivy Quill $tag", "Add friend")
        waitText("Request sent to Ivy Quill $tag")
        assertEquals("sent", Db.friendState(me.id, ivy.id))
        // Exactly one friend_request notification reaches the searched user, and its data.by is
        // the sender's id.
        assertEquals(me.id, notifs(ivy).single { it.getString("type") == "friend_request" }.getJSONObject("data").getString("by"))
        // This person blocked the signed-in user during setup, so the add is refused.
        tapIn("Jon Quill $tag", "Add friend")
        waitText("You can't add this person.")
        tapIn("Fay $tag", "Join room")
        // The room screen shows its title in capitals; the tag's digits are unaffected.
        waitText("FAY ROOM $tag")
    }

    /**
     * With no friends, the empty-state text is itself tappable and leads to the boards tab.
     */
    @Test
    fun peopleWithNoFriendsLeadsHome() {
        signInAs(person("Me"))
        openPeople()
        waitText("No friends yet")
        tap("No friends yet")
        assertEquals("boards", a.currentTab)
    }

    @Test
    fun alertsNewestFirstOpenTheirThingAndMarkAllRead() {
        val me = person("Me"); val kim = person("Kim")
        val reef = synchronized(Db) {
            // A private, invite-only hub with a stored invite code. The board_invite notification
            // pointing at it is made first, so it is the oldest alert.
            Db.newBoard(kim, "Reef $tag", visibility = "private", joinMode = "invite").also {
                Db.invites["i$tag"] = obj("id" to "i$tag", "code" to "c$tag", "board_id" to it.id, "grant_role" to "member", "by" to kim.id)
                Db.notify(me.id, "board_invite", obj("board_id" to it.id, "board_name" to "Reef", "code" to "c$tag", "by" to kim.id, "by_name" to "Kim $tag"))
            }
        }
        synchronized(Db) {
            Db.notify(me.id, "follow", obj("by" to kim.id, "by_name" to "Kim $tag"))
            // This invite has a null code; the test only puts it off with Not now and never joins
            // through it.
            Db.notify(me.id, "board_invite", obj("board_id" to "b0", "board_name" to "Cove", "code" to null, "by" to kim.id, "by_name" to "Kim $tag"))
            Db.notify(me.id, "other", obj("text" to "Welcome aboard"))
        }
        dm(kim, me, "ping")
        signInAs(me)
        tap("Alerts")
        waitText("Kim $tag: ping")
        // Each alert text maps to its index in the screen's text order. The list equals its sorted
        // copy only if the alerts appear newest first, with the DM sent last at the top. The check
        // for -1 confirms that every alert is shown.
        val order = listOf("Kim $tag: ping", "Welcome aboard", "Kim $tag invited you to Cove", "Kim $tag followed you", "Kim $tag invited you to Reef")
            .map { t -> texts().indexOf(t) }
        assertEquals(order.sorted(), order)
        assertFalse(-1 in order)
        idle(5000)
        // Five unread: the four notify calls plus the DM's notification.
        waitFor("the badge") { a.unreadNotifs == 5 }
        // Opening a plain alert marks only that one read, giving 4; Not now on the next invite
        // drops its button and gives 3.
        tap("Welcome aboard")
        waitFor("one read") { a.unreadNotifs == 4 }
        tapIn("Kim $tag invited you to Cove", "Not now")
        waitFor("invite put off") { "Not now" !in texts(rowOf("Kim $tag invited you to Cove")) && a.unreadNotifs == 3 }
        tap("Kim $tag: ping")
        waitFor("the thread") { fields().any { it.hint == "Message" } && shown("ping") }
        a.handleBack()
        assertEquals("messages", a.currentTab)
        tap("Alerts")
        // Join uses the invite's code: the app opens that hub in the board tab, and Db then holds
        // a membership row for the signed-in user.
        tapIn("Kim $tag invited you to Reef", "Join")
        waitFor("joined") { a.board?.id == reef.id && a.currentTab == "board" && Db.member(reef.id, me.id) != null }
        tap("Alerts")
        waitText("Mark all read")
        tap("Mark all read")
        // Mark all read must bring the badge to 0 and set is_read to 1 on every stored
        // notification.
        waitFor("all read") { a.unreadNotifs == 0 && notifs(me).all { it.getInt("is_read") == 1 } }
    }
}
