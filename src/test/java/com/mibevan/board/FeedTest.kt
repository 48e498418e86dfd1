/*
 * Covers the hub Feed and the pin detail screen: listing, muting and live updates, hearts,
 * comments, replies and reports, and the actions of each pin type (poll, callout, gathering,
 * challenge, game night, room, recap, clip), followed by the pin menu, open callouts, profiles and
 * invite landing. Each test first calls hub(), which sets the me and bid fields that pin() and
 * go() depend on. It then seeds pins, signs in with go() and drives the UI, checking results in
 * Db.pins, Db.notifications or Db.reports. call() sends a raw HTTP request as another user, so a
 * test can check the server's status codes, such as 403 and 409, without using the UI. Every Db
 * access from the test runs inside synchronized(Db), because the server is answering the app from
 * the same Db while the test runs.
 */
package com.mibevan.board

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.ImageView
import android.view.ViewGroup
import corkly.server.Db
import corkly.server.StandIn
import corkly.server.arr
import corkly.server.obj
import corkly.server.pinComments
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FeedTest : AppTest() {
    /**
     * Set by hub() and read by pin(), go(), call() and the assertions; they are lateinit, so
     * reading them before hub() throws.
     */
    private lateinit var me: JSONObject
    private lateinit var bid: String

    private fun id(o: JSONObject) = o.getString("id")
    /**
     * The last 8 digits of nanoTime keep the username unique across tests that share Db, while
     * display_name keeps the plain name that screens and assertions use, such as "Ivy".
     */
    private fun person(name: String) = synchronized(Db) { Db.newUser(name.lowercase() + System.nanoTime().toString().takeLast(8), displayName = name) }

    /** A fresh user in a fresh hub ([own]ed by them or by someone else) with [members]. */
    private fun hub(own: Boolean = false, vararg members: JSONObject) {
        me = person("Me")
        synchronized(Db) {
            // When own is false, a separate Owner user owns the hub, so me is only a member. The
            // hub name includes me's id to stay unique.
            val b = Db.newBoard(if (own) me else person("Owner"), "Hub " + id(me))
            bid = id(b)
            (members.toList() + me).forEach { Db.join(bid, id(it)) }
        }
    }

    /**
     * Fields that aren't passed to Db.newPin here, such as results, slots, roster or owner_pinned,
     * are written onto the stored pin afterwards, inside the same lock.
     */
    private fun pin(author: JSONObject, type: String, title: String, data: JSONObject = JSONObject(), status: String = "active", extra: List<Pair<String, Any?>> = emptyList()) =
        synchronized(Db) { Db.newPin(bid, author, type, title, data = data, status = status).also { p -> extra.forEach { p.put(it.first, it.second) } } }

    /**
     * An empty seat has a null claimed_by and an empty display_name; a taken seat copies the
     * user's id and display name.
     */
    private fun seat(u: JSONObject?) = obj("claimed_by" to u?.let { id(it) }, "display_name" to (u?.getString("display_name") ?: ""))
    /**
     * Reads a field as stored in Db.pins, not as the screen shows it; throws if the pin id is no
     * longer present.
     */
    private fun stored(p: JSONObject, key: String) = synchronized(Db) { Db.pins[id(p)]!!.get(key) }

    private fun go() { signIn(me.getString("username")) }

    /** The Feed tab, then the card of [title]. */
    private fun open(title: String) {
        // Waiting for COMMENTS makes sure the pin detail screen has opened before the caller goes
        // on.
        tap("Feed"); waitText(title); tap(title); waitText("COMMENTS")
    }

    private fun more() {
        // The menu button has no label, so it is found as the first shown ImageView drawn from
        // ic_more_vertical.
        views().first { it is ImageView && it.isShown && shadowOf(it.drawable).createdFromResId == R.drawable.ic_more_vertical }.performClick(); idle()
    }

    /** Taps a host tool, then the same label on its confirm sheet. */
    private fun confirm(label: String) { tap(label); tap(label) }

    /** The status [u] gets for a call to the stand-in server. */
    private fun call(u: JSONObject, method: String, path: String, body: JSONObject = JSONObject()): Int {
        // Each call signs u in again through Db.signIn for a bearer token, so the request runs as
        // u whoever is signed in on the device.
        val c = URL(StandIn.origin + "/api" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + synchronized(Db) { Db.signIn(u) })
        // doOutput is set and a body is always written, even an empty JSON object; only the status
        // code is returned.
        c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) }
        return c.responseCode
    }

    @Test
    fun feedListsPinsLiveAndHidesMutedAuthors() {
        val ivy = person("Ivy"); val zed = person("Zed")
        hub(false, ivy, zed)
        pin(ivy, "post", "Old news", extra = listOf("owner_pinned" to true))
        pin(ivy, "post", "Fresh take", extra = listOf("comment_count" to 2, "last_comment" to obj("author_name" to "Zed", "at" to Db.now())))
        pin(zed, "post", "Muted words")
        go()
        // Muting and queueing happen on the device after sign-in: zed's pin must be hidden and the
        // queue notice must show.
        Session.setAuthorMuted(id(zed), true)
        Session.enqueue(bid, JSONObject().put("type", "post"))
        tap("Feed"); waitText("Fresh take")
        // The owner-pinned post is listed first even though it was created earlier.
        assertTrue(texts().indexOf("Old news") < texts().indexOf("Fresh take"))
        // The summary combines comment_count with last_comment; an "at" of Db.now() reads as "just
        // now".
        assertTrue(shown("2 comments · last from Zed, just now"))
        assertTrue(shown("1 pin waiting to send"))
        assertFalse(shown("Muted words"))
        // The socket must be up before the broadcast, or the pin.created message would be missed.
        // The next pin has no broadcast, so only a pull brings it in.
        waitFor("socket") { a.ws?.up == true }
        pin(ivy, "post", "Live one")
        StandIn.toBoard(bid, obj("t" to "pin.created"))
        waitText("Live one")
        pin(ivy, "post", "Pulled one")
        pull(); waitText("Pulled one")
    }

    @Test
    fun opensAPinFromHomeAndALink() {
        hub()
        // One day ahead, so the gathering is upcoming and can be tapped from Home.
        val starts = Db.now() + 86_400_000L
        pin(me, "gathering", "Park meetup", obj("starts_at" to starts))
        val linked = pin(me, "post", "Linked post")
        go()
        waitText("Park meetup"); tap("Park meetup")
        waitText("COMMENTS · 0"); assertTrue(shown("GATHERING"))
        // Launching with a pin link opens that pin's detail directly.
        launch("https://links.example/pin/" + id(linked)); idle(2300)
        waitText("Linked post"); waitText("COMMENTS · 0")
        // The feed card's hour is named by the zone it is shown in.
        tap("Feed"); waitText(java.text.SimpleDateFormat("h a z", java.util.Locale.US).format(java.util.Date(starts)))
    }

    @Test
    fun heartsCommentsRepliesAndReports() {
        val ivy = person("Ivy")
        hub(false, ivy)
        val p = pin(ivy, "post", "Talk here")
        go(); open("Talk here")
        // Hearting the pin stores me's id in its reactions.
        tap("♥ 0"); waitText("♥ 1")
        assertTrue(stored(p, "reactions").toString().contains(id(me)))
        waitFor("socket") { a.ws?.up == true }
        // Ivy's comment is made over HTTP, and the open screen must show it through the socket
        // without a refresh.
        assertEquals(200, call(ivy, "POST", "/pins/${id(p)}/comments", obj("body" to "First!")))
        waitText("First!")
        // The pin now shows ♥ 1, so the only ♥ 0 is the new comment's; the last entry of
        // pinComments must then hold me's id.
        tap("♥ 0"); waitFor("comment heart") { synchronized(Db) { pinComments.values.last().toString().contains(id(me)) } }
        // Reply prefills the input with "@username " and the reply must notify Ivy with a comment
        // notification; the input empties once the reply is sent.
        tap("First!"); tap("Reply")
        val input = fields().first { it.hint == "Add a comment" }
        assertEquals("@" + ivy.getString("username") + " ", input.text.toString())
        input.append("agreed"); tap("Send")
        waitFor("sent") { input.text.isEmpty() }
        waitText("@" + ivy.getString("username") + " agreed")
        assertTrue(synchronized(Db) { Db.notifications[id(ivy)]!!.any { it.getString("type") == "comment" } })
        // Reporting the comment stores a report of kind comment with me as reporter.
        tap("First!"); tap("Report"); tap("Spam or scam")
        waitText("Report sent")
        assertTrue(synchronized(Db) { Db.reports.any { it.getString("kind") == "comment" && it.getString("reporter_id") == id(me) } })
    }

    @Test
    fun pollVotesChangeThenTheAuthorClosesIt() {
        hub()
        // Each result starts with zero votes and an empty user list; the results are passed as an
        // extra beside the options.
        val res = { o: String -> obj("option" to o, "votes" to 0, "users" to JSONArray()) }
        val p = pin(me, "poll", "Best map?", obj("options" to arr(listOf("Dust", "Inferno"))), extra = listOf("results" to arr(listOf(res("Dust"), res("Inferno")))))
        go(); open("Best map?")
        // As the only voter, a vote for Dust shows 100%.
        tap("Dust"); waitText("100%")
        // Tapping the other option moves the vote, so Dust goes back to 0 and Inferno lists me.
        tap("Inferno"); waitFor("vote moved") { (stored(p, "results") as JSONArray).let { it.getJSONObject(0).getInt("votes") == 0 && it.getJSONObject(1).toString().contains(id(me)) } }
        confirm("Close poll")
        waitText("1 vote · closed")
        // Once the poll is closed, a direct vote is refused with 409.
        assertEquals(409, call(me, "POST", "/pins/${id(p)}/vote", obj("option" to 0)))
    }

    @Test
    fun calloutSlotsAndWaitlist() {
        val host = person("Host"); val ivy = person("Ivy"); val zed = person("Zed")
        hub(false, host, ivy, zed)
        // Two empty seats and an empty waitlist, hosted by Host.
        val p = pin(host, "lfg", "Need a healer", obj("game" to "Raid"), extra = listOf("slots" to arr(listOf(seat(null), seat(null))), "waitlist" to JSONArray()))
        go(); open("Need a healer")
        // Taking a slot and releasing it again leaves 0 of 2 filled.
        tap("Take a slot"); waitText("You have the slot"); waitText("Release my slot")
        tap("Release my slot"); waitText("0 of 2 slots filled")
        // Once Ivy and Zed hold both seats, claims from the host and from me get 409.
        assertEquals(200, call(ivy, "POST", "/pins/${id(p)}/claim")); assertEquals(200, call(zed, "POST", "/pins/${id(p)}/claim"))
        assertEquals(409, call(host, "POST", "/pins/${id(p)}/claim"))
        assertEquals(409, call(me, "POST", "/pins/${id(p)}/claim"))
        // Reopens the pin so the screen shows the full callout with the waitlist action.
        a.handleBack(); open("Need a healer")
        tap("Join the waitlist"); waitText("On the waitlist · place 1"); waitText("Leave the waitlist")
        tap("Leave the waitlist"); waitText("Off the waitlist"); waitText("Join the waitlist")
        tap("Join the waitlist"); waitText("Leave the waitlist")
        // When Ivy releases her seat, me, the first on the waitlist, must end up in a seat.
        assertEquals(200, call(ivy, "POST", "/pins/${id(p)}/release"))
        assertTrue(stored(p, "slots").toString().contains(id(me)))
    }

    @Test
    fun calloutHostMarksAttendanceAndCancels() {
        val ivy = person("Ivy")
        hub(false, ivy)
        // me hosts, and Ivy already holds one of the two seats.
        val p = pin(me, "lfg", "Scrims", extra = listOf("slots" to arr(listOf(seat(ivy), seat(null)))))
        go(); open("Scrims")
        tap("Came"); waitText("Ivy marked as came")
        // One attendance mark out of one gives Ivy a record of 100%, 1 of 1.
        waitText("Ivy · Showed-Up 100% · 1 of 1")
        // A seat holder who isn't the host is refused with 403.
        assertEquals(403, call(ivy, "POST", "/pins/${id(p)}/cancel"))
        confirm("Cancel callout"); waitText("Callout cancelled"); waitText("Cancelled")
        assertFalse(shown("HOST TOOLS"))
    }

    @Test
    fun gatheringGetsATimeRosterNudgeAndCancel() {
        val ivy = person("Ivy")
        hub(false, ivy)
        val p = pin(me, "gathering", "Board games", status = "draft", extra = listOf("roster" to arr(listOf(obj("user_id" to id(ivy), "display_name" to "Ivy", "state" to "ready")))))
        go(); open("Board games")
        assertFalse(shown("I'm in"))
        tap("Not set")
        // Picks yesterday at 20:30. The date dialog's OK opens the time dialog, and idle lets it
        // appear before the latest dialog is read again.
        val at = Calendar.getInstance().apply { add(Calendar.DATE, -1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE)); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(20, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        tap("Save time"); waitText("I'm in")
        assertEquals("active", stored(p, "status"))
        tap("No-show"); waitText("Ivy marked as no-show")
        tap("I'm in"); waitText("You're in")
        assertTrue(stored(p, "roster").toString().contains(id(me)))
        tap("Nudge the roster"); waitText("Reminder sent to the roster")
        // The nudge reaches Ivy as a notification of type nudge.
        assertTrue(synchronized(Db) { Db.notifications[id(ivy)]!!.any { it.getString("type") == "nudge" } })
        tap("Open the room"); waitText("The room opens when the gathering starts")
        confirm("Cancel gathering"); waitText("Gathering cancelled")
        assertEquals("cancelled", stored(p, "status"))
    }

    @Test
    fun challengeDeclineAcceptAndCancel() {
        val host = person("Host")
        hub(false, host)
        // c1 names me as its opponent; the second challenge is my own and open to anyone.
        val c1 = pin(host, "challenge", "Duel me", obj("game" to "Chess", "opponent_id" to id(me)))
        pin(me, "challenge", "Anyone?", obj("game" to "Go"))
        go(); open("Duel me")
        tap("Decline"); waitText("Declined")
        // Declining clears opponent_id in the stored data, and after that Accept is offered to
        // anyone, including me.
        waitFor("open to anyone") { (stored(c1, "data") as JSONObject).isNull("opponent_id") }
        tap("Accept the challenge"); waitText("a room opened for the match"); waitText("In play")
        // Accepting creates a booth pin titled "Match · " plus the challenge title.
        assertTrue(synchronized(Db) { Db.pins.values.any { it.getString("title") == "Match · Duel me" && it.getString("type") == "booth" } })
        a.handleBack(); open("Anyone?")
        // The author of a challenge isn't offered Accept on it, only Cancel.
        assertFalse(shown("Accept the challenge"))
        confirm("Cancel challenge"); waitText("This challenge was cancelled.")
    }

    @Test
    fun gameNightMarqueeSyncListAndCancel() {
        hub()
        val now = System.currentTimeMillis()
        // Two hours ahead. The header's day word comes from gnDayWord with the same now, and its
        // time from K.clockTime and K.zone.
        val starts = now + 7_200_000L
        val items = arr(listOf(obj("name" to "Map pack", "url" to "https://maps.example/pack"), obj("name" to "Patch")))
        val p = pin(me, "gamenight", "LAN party", obj("starts_at" to starts, "game" to "Quake", "items" to items))
        go(); open("LAN party")
        assertTrue(shown(gnDayWord(starts, now).uppercase())); assertTrue(shown(K.clockTime(starts) + " " + K.zone(starts)))
        // Ticking Patch marks the second of two items, so my_sync in me's pinView is [false,true].
        tap("Patch"); waitText("Your sync: 1 of 2 done")
        assertEquals("[false,true]", synchronized(Db) { Db.pinView(Db.pins[id(p)]!!, id(me)).getJSONObject("data").get("my_sync").toString() })
        confirm("Cancel game night"); waitText("Game night cancelled")
        assertEquals("cancelled", stored(p, "status"))
    }

    @Test
    fun roomClipAndRecapPins() {
        hub()
        // With zero occupants the room reads "nobody in"; the recap's laughs stat shows as LAUGHS.
        pin(me, "booth", "Chill room", extra = listOf("occupants" to 0, "occupants_list" to JSONArray()))
        pin(me, "recap", "Last night", obj("stats" to obj("laughs" to 9)))
        pin(me, "clip", "Big play", obj("duration" to "0:12", "media_url" to "/api/media/m1/clip.mp4"))
        go(); tap("Feed")
        waitText("Room · nobody in"); assertTrue(shown("LAUGHS"))
        tap("Start"); waitText("Nobody in yet")
        a.handleBack(); waitText("Big play"); tap("Big play"); waitText("COMMENTS")
        tap("0:12")
        val watch = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, watch.action); assertEquals("video/*", watch.type)
        assertEquals(StandIn.origin + "/api/media/m1/clip.mp4", watch.dataString)
    }

    @Test
    fun pinMenuPinsSavesSharesMutesEditsAndReports() {
        val ivy = person("Ivy")
        // me owns the hub, so the menu on Ivy's post offers Pin to the top.
        hub(true, ivy)
        val hers = pin(ivy, "post", "Ivy says hi")
        pin(me, "post", "My draft words")
        go(); open("Ivy says hi")
        more(); tap("Pin to the top"); waitText("Pinned to the top")
        assertEquals(true, stored(hers, "owner_pinned"))
        // Saving is only checked in Session.savedPins, on the device.
        more(); tap("Save on this phone"); assertTrue(Session.savedPins().contains(id(hers)))
        more(); tap("Share")
        // Share starts a chooser; the wrapped intent's text must end with the pin's link.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("links.example/pin/" + id(hers)))
        more(); tap("Report"); tap("Cheating"); waitText("Report sent")
        // After Ivy is muted and the screen goes back, her post is gone from the feed.
        more(); tap("Mute Ivy"); waitText("Muted Ivy on this phone")
        a.handleBack(); waitText("My draft words")
        assertFalse(shown("Ivy says hi"))
        // Editing my own post changes its title on screen once it is saved.
        open("My draft words"); more(); tap("Edit")
        fields().first { it.hint == "Title" }.setText("My final words")
        tap("Save"); waitText("Saved"); waitText("My final words")
    }

    @Test
    fun openCalloutsJoinAPublicHubAndTakeASlot() {
        val host = person("Host")
        hub()
        // far is owned by host, and me isn't a member of it.
        val far = synchronized(Db) { Db.newBoard(host, "Far " + id(host)) }
        val p = synchronized(Db) { Db.newPin(id(far), host, "lfg", "Need a tank").put("slots", arr(listOf(seat(null)))) }
        go(); tap("Feed")
        tap("Open callouts · find players in any hub")
        waitText("FAR " + id(host).uppercase())
        (view("FAR " + id(host).uppercase()).parent as ViewGroup).let { it.getChildAt(it.childCount - 1).performClick() }; idle()
        // Joining from the prompt makes me a member of far and puts me in the seat.
        tap("Join and take it"); waitText("You have the slot")
        assertTrue(synchronized(Db) { Db.member(id(far), id(me)) != null })
        assertTrue(stored(p, "slots").toString().contains(id(me)))
    }

    @Test
    fun aProfileOpensItsClipAndSendsAPinByDm() {
        val ivy = person("Ivy")
        hub(false, ivy)
        pin(ivy, "clip", "Ivy's ace", obj("duration" to "0:09"))
        pin(me, "post", "Read this")
        go(); open("Ivy's ace")
        // Tapping the author opens her profile with the recent clip, and its duration opens that
        // clip.
        tap("Ivy"); waitText("RECENT CLIP")
        tap("0:09"); waitText("COMMENTS")
        tap("Ivy"); waitText("Send a pin")
        // Send a pin lists my own pins; picking one sends it to Ivy.
        tap("Send a pin"); waitText("Send a pin to Ivy"); waitText("Read this")
        tap("Read this"); waitText("Sent to Ivy")
    }

    @Test
    fun anAcceptedInviteLandsOnItsHubsFeed() {
        hub()
        val host = person("Host")
        val b = synchronized(Db) { Db.newBoard(host, "Invited " + id(host)) }
        val code = "inv" + id(host)
        synchronized(Db) {
            Db.newPin(id(b), host, "post", "Welcome aboard")
            // With uses, max_uses, expires_at and revoked all 0, the join below succeeds.
            Db.invites[code] = obj("id" to code, "code" to code, "board_id" to id(b), "grant_role" to "member", "uses" to 0, "max_uses" to 0, "expires_at" to 0L, "revoked" to 0, "by" to id(host))
        }
        go()
        openLink("https://links.example/join/$code")
        // Accepting lands on the feed tab of the invited hub.
        waitText("Join Invited"); tap("Join hub"); waitText("Welcome aboard")
        assertEquals("board", a.currentTab)
    }
}
