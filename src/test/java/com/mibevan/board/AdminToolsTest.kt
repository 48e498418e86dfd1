/*
 * Exercises the hub tools reached from Home (invites, join requests, the Safety report queue, the
 * mod log, standings and hub stats) together with the permission checks behind them. ownerHome
 * makes a fresh owner and hub, joins any given members and signs in. call skips the screens and
 * sends a raw HttpURLConnection request to StandIn.origin with a token minted for the given user,
 * returning only the HTTP status. Db is read from the test under synchronized(Db), both in invites
 * and when minting tokens. Tests write setup rows into Db, act through taps, and check results in
 * Db or by status code.
 */
package com.mibevan.board

import android.content.ClipboardManager
import android.content.Context
import corkly.server.Db
import corkly.server.StandIn
import corkly.server.arr
import corkly.server.obj
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminToolsTest : AppTest() {
    /**
     * nanoTime mod 1,000,000 gives usernames like "owner654321"; the display name capitalises the
     * tag and adds nanoTime mod 1000, as in "Ann 321".
     */
    private fun user(tag: String) = Db.newUser(tag + System.nanoTime() % 1000000, displayName = tag.replaceFirstChar { it.uppercase() } + " " + System.nanoTime() % 1000)

    /** An owner signed in on Home with a fresh hub as the current one. */
    private fun ownerHome(vararg members: JSONObject): String {
        val owner = user("owner")
        val bid = Db.newBoard(owner, "Tool Hub").getString("id")
        members.forEach { Db.join(bid, it.getString("id")) }
        signIn(owner.getString("username"))
        // Waiting for Hub stats makes sure Home shows the new hub's tools before the test taps.
        waitText("Hub stats")
        return bid
    }

    /** The status [u] gets for a call to the stand-in server, as the app would send it. */
    private fun call(u: JSONObject, method: String, path: String, body: JSONObject? = null): Int {
        // path is relative to /api on StandIn.origin.
        val c = URL(StandIn.origin + "/api" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // A fresh token is minted for u under the Db lock, so the request acts as u whoever is
        // signed in to the app.
        c.setRequestProperty("Authorization", "Bearer " + synchronized(Db) { Db.signIn(u) })
        // A body is written only when one is given; GET calls send none.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        // responseCode returns 4xx statuses instead of throwing, so the tests compare them
        // directly.
        return c.responseCode
    }

    /** Safety as the account screen's row opens it. */
    private fun openSafety() { a.push(accountScreen(a)) { }; tap("Safety") }

    /**
     * A snapshot, taken under the Db lock, of the invites whose board_id is bid.
     */
    private fun invites(bid: String) = synchronized(Db) { Db.invites.values.filter { it.getString("board_id") == bid } }

    @Test
    fun invitesMintRevokeAndJoinRules() {
        val bid = ownerHome()
        tap("Invites")
        waitText("No invites yet. Make the first one below.")
        tap("Make invite")
        waitText("Your invite · shown once, in full")
        // single fails unless exactly one invite exists for the hub.
        val first = invites(bid).single()
        assertTrue(shown(first.getString("code")))
        a.dismissOverlay()
        // After the overlay closes, the list shows four dots and only the code's last four
        // characters.
        waitText("····" + first.getString("code").takeLast(4))
        tap("Revoke")
        waitText("REVOKED")
        // A revoked code gets 410 for a new user.
        assertEquals(410, call(user("late"), "POST", "/invites/join", JSONObject().put("code", first.getString("code"))))

        // Officer, 24 hours and 1 use set the grant role, expiry and max uses checked next.
        tap("Officer"); tap("24 hours"); tap("1 use"); tap("Make invite")
        waitFor("second invite") { invites(bid).size == 2 }
        val second = invites(bid).last()
        assertEquals("officer", second.getString("grant_role"))
        assertEquals(1, second.getInt("max_uses"))
        // 24 × 3,600,000 = 86,400,000 ms; the 23-hour lower bound leaves an hour of slack.
        assertTrue(second.getLong("expires_at") - System.currentTimeMillis() in 23 * 3_600_000L..24 * 3_600_000L)
        val guest = user("guest")
        assertEquals(200, call(guest, "POST", "/invites/join", JSONObject().put("code", second.getString("code"))))
        assertEquals("officer", Db.member(bid, guest.getString("id"))!!.getString("role"))
        // guest spent the single use, so a third user gets 410.
        assertEquals(410, call(user("third"), "POST", "/invites/join", JSONObject().put("code", second.getString("code"))))
    }

    @Test
    fun joinRequestsLetInAndDeny() {
        val (ann, ben) = user("ann") to user("ben")
        val bid = ownerHome()
        for ((i, u) in listOf(ann, ben).withIndex())
            // ids become "ap<bid>0" and "ap<bid>1"; Ann is index 0 with "Hi from 0", Ben is 1.
            Db.applications.add(obj("id" to "ap$bid$i", "board_id" to bid, "user_id" to u.getString("id"), "message" to "Hi from $i", "created_at" to Db.now(), "state" to "pending"))
        tap("Join requests")
        waitText(ben.getString("display_name"))
        assertTrue(shown("Hi from 0"))
        tap("Let in") // the last row: Ben
        waitText("${ben.getString("display_name")} is in")
        waitFor("Ben's row gone") { !shown("Hi from 1") }
        assertNotNull(Db.member(bid, ben.getString("id")))
        assertEquals("join_approved", Db.notifications[ben.getString("id")]!!.first().getString("type"))
        // Only Ann's request is left, so Deny acts on it.
        tap("Deny")
        waitText("No one is waiting.")
        assertNull(Db.member(bid, ann.getString("id")))
        // Approving Ann's denied application ap<bid>0 as the owner gets 404.
        assertEquals(404, call(Db.users[Db.boards[bid]!!.getString("owner_id")]!!, "POST", "/boards/$bid/applications/ap${bid}0/approve", JSONObject()))
    }

    @Test
    fun safetyUnblocksAndWorksTheReportQueue() {
        val (troll, spammer) = user("troll") to user("spammer")
        val bid = ownerHome(troll)
        val me = a.me!!.id
        Db.blocks.add(me to spammer.getString("id"))
        for ((i, why) in listOf("Harassment", "Spam or scam").withIndex())
            // Both reports come from troll about pin p1 and differ only in reason, excerpt and id.
            Db.reports.add(obj("id" to "r$bid$i", "kind" to "pin", "target_id" to "p1", "board_id" to bid, "reason" to why,
                "excerpt" to "bad words $i", "reporter_id" to troll.getString("id"), "created_at" to Db.now(), "state" to "open"))
        openSafety()
        waitText("REPORTS IN TOOL HUB")
        waitText("Harassment")
        // Tapping a report opens it, then Resolve closes it.
        tap("Harassment"); tap("Resolve")
        waitFor("resolved") { !shown("Harassment") }
        tap("Spam or scam"); tap("Dismiss")
        waitText("Nothing to review.")
        // Db.reports is filtered in the order the reports were added: Harassment, then Spam or
        // scam.
        assertEquals(listOf("resolved", "dismissed"), Db.reports.filter { it.getString("board_id") == bid }.map { it.getString("state") })
        tap("Unblock")
        waitText("You haven't blocked anyone.")
        // No block by this user remains, including the one on spammer added above.
        assertTrue(Db.blocks.none { it.first == me })
    }

    @Test
    fun modLogListsActionsNewestFirst() {
        val bid = ownerHome()
        val owner = Db.users[a.me!!.id]!!
        // Making and then revoking an invite through raw calls gives the mod log two entries to
        // order.
        assertEquals(200, call(owner, "POST", "/invites", JSONObject().put("board_id", bid).put("grant_role", "member")))
        assertEquals(200, call(owner, "POST", "/invites/${invites(bid).single().getString("id")}/revoke", JSONObject()))
        tap("Mod log")
        val hint = "····" + invites(bid).single().getString("code").takeLast(4)
        val name = owner.getString("display_name")
        waitText("$name revoked invite $hint")
        // The revoke line must come before the creation line, newest first.
        assertTrue(texts().indexOf("$name revoked invite $hint") < texts().indexOf("$name made a member invite $hint"))
    }

    @Test
    fun standingsRankByShowedUp() {
        val (low, high, none) = Triple(user("low"), user("high"), user("none"))
        val bid = ownerHome(low, high, none)
        // low has 1 of 2, or 50%; high has 3 of 3, or 100%; none has no rows set and must not
        // appear in the ranking.
        Db.members[bid]!![low.getString("id")]!!.put("attended", 1).put("committed", 2)
        Db.members[bid]!![high.getString("id")]!!.put("attended", 3).put("committed", 3)
        tap("Standings")
        waitText("1. " + high.getString("display_name"))
        assertTrue(shown("2. " + low.getString("display_name")))
        assertTrue(shown("Showed-Up · 100% · 3 of 3"))
        assertFalse(shown(none.getString("display_name")))
    }

    @Test
    fun hubStatsExportsTheMemberList() {
        val pal = user("pal")
        ownerHome(pal)
        tap("Hub stats")
        waitText("ONLINE NOW")
        tap("Export member list")
        waitText("Member list")
        tap("Copy")
        // The copied text is read back from the system clipboard, whose label names the hub.
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Members of Tool Hub", clip.description.label)
        val lines = clip.getItemAt(0).text.toString().trim().lines()
        // Two lines, the second starting with pal's display name and the role Member.
        assertEquals(2, lines.size)
        assertTrue(lines[1].startsWith(pal.getString("display_name") + ", Member, "))
    }

    @Test
    fun officerToolsNeedTheirPermission() {
        val (greeter, plain) = user("greeter") to user("plain")
        val owner = user("boss")
        val bid = Db.newBoard(owner, "Perm Hub").getString("id")
        // Greeter holds only the requests perm.
        Db.roles["greet$bid"] = obj("id" to "greet$bid", "board_id" to bid, "name" to "Greeter", "perms" to arr(listOf("requests")))
        // greeter joins as officer, but role_id points at Greeter, whose perms govern its tools.
        Db.join(bid, greeter.getString("id"), "officer").put("role_id", "greet$bid").put("role_name", "Greeter")
        Db.join(bid, plain.getString("id"))
        // A plain member gets 403 from every tool list; path is the assertion message so a failure
        // names it.
        for (path in listOf("invites", "applications", "reports", "modlog")) assertEquals(path, 403, call(plain, "GET", "/boards/$bid/$path"))
        assertEquals(403, call(plain, "POST", "/invites", JSONObject().put("board_id", bid)))
        assertEquals(200, call(greeter, "GET", "/boards/$bid/applications"))
        // requests opens applications to Greeter but not invites.
        assertEquals(403, call(greeter, "GET", "/boards/$bid/invites"))
        // Standings are open to a plain member.
        assertEquals(200, call(plain, "GET", "/boards/$bid/standings"))

        // The custom officer sees Hub stats on Home, but the export is refused in plain words.
        signIn(greeter.getString("username"))
        tap("Hub stats")
        tap("Export member list")
        // The export is refused although the Hub stats row opened.
        waitText("Only the hub's officers can do that.")
        // A plain member's Safety has no reports queue.
        a.signOut(); idle()
        signIn(plain.getString("username"))
        openSafety()
        waitText("BLOCKED")
        // No "REPORTS IN" heading means a plain member gets no reports queue.
        assertFalse(shown("REPORTS IN"))
    }
}
