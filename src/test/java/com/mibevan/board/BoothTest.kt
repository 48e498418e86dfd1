/*
 * Tests the app's room call screens against the StandIn server, end to end. Each test first seeds
 * a user, a hub and a room pin straight into Db, then signs in through the auth screen. The test
 * plays other members by calling the server's HTTP API with their tokens: opening SFU sessions,
 * publishing tracks and posting presence through api and peerPublishes. The app then shows this as
 * tiles, tracks and sheets. StandIn.faults makes the server refuse one publish by path. hangUp
 * runs before the base class's closeApp, because JUnit runs a subclass's @After methods first.
 */
package com.mibevan.board

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.provider.Settings
import android.widget.SeekBar
import corkly.server.Db
import corkly.server.StandIn
import corkly.server.obj
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.SurfaceViewRenderer

class BoothTest : AppTest() {
    /**
     * Set by inHub. Every helper below reads these, so inHub must run first in each test; a
     * lateinit read before then throws.
     */
    private lateinit var me: JSONObject
    private lateinit var hub: String
    private lateinit var room: JSONObject

    /** Me in a hub with a room pin, signed in; [perms] granted. */
    private fun inHub(vararg perms: String) {
        // The last 8 digits of nanoTime keep names apart across tests that share one Db.
        val name = "b" + System.nanoTime().toString().takeLast(8)
        me = Db.newUser(name, displayName = "Ash $name")
        hub = Db.newBoard(me, "Hub $name").getString("id")
        room = Db.newPin(hub, me, "booth", "Room title")
        // Granted before signIn launches the activity, so the app sees them from its first screen.
        if (perms.isNotEmpty()) shadowOf(app()).grantPermissions(*perms)
        // signIn finds this name already in Db, so it creates no user and only signs in through
        // the auth screen.
        signIn(name)
    }

    /**
     * The ?. lets tests that never joined a call end without error.
     */
    @After fun hangUp() { a.boothCall?.hangup() }

    private fun app() = org.robolectric.RuntimeEnvironment.getApplication()

    /**
     * Builds the Pin from Db's view of the pin as me sees it, so any per-viewer fields are mine.
     */
    private fun pin(p: JSONObject = room) = Pin(Db.pinView(p, me.getString("id")))

    /** A second member of the hub, with a token for calling the server as them. */
    private fun other(name: String): Pair<JSONObject, String> {
        // The 6-digit nanoTime suffix makes repeated names in one test distinct users; the display
        // name stays "Bo <name>", which is the text the tests wait for.
        val u = Db.newUser(name + System.nanoTime().toString().takeLast(6), displayName = "Bo $name")
        Db.join(hub, u.getString("id"))
        return u to Db.signIn(u)
    }

    /**
     * Sends a JSON body even for calls that need none, such as leave. A non-2xx reply makes
     * inputStream throw, which fails the test.
     */
    private fun api(token: String, method: String, path: String, body: JSONObject = JSONObject()): JSONObject {
        val c = URL(StandIn.origin + "/api" + path).openConnection() as HttpURLConnection
        c.requestMethod = method; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // A blank reply body parses as an empty object, so callers can still read it.
        return JSONObject(c.inputStream.bufferedReader().readText().ifBlank { "{}" })
    }

    /** [token]'s user opens a call in the room and publishes [tracks] (e.g. "mic", "scr"). */
    private fun peerPublishes(u: JSONObject, token: String, vararg tracks: String) {
        val base = "/booths/${room.getString("id")}/calls"
        // One session holds all of this peer's tracks.
        val sid = api(token, "POST", "$base/session").getString("sessionId")
        val calls = JSONObject().put("session_id", sid)
        // Each track goes out in its own offer, with its index as the mid. For ("mic", "scr"), mid
        // 0 is an opus audio line and mid 1 is an H264 video line.
        tracks.forEachIndexed { i, t ->
            val m = if (t == "mic") "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:$i\r\na=sendonly\r\na=rtpmap:111 opus/48000/2"
                else "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$i\r\na=sendonly\r\na=rtpmap:96 H264/90000"
            // Track names join the kind and the user id, e.g. "mic-<id>". These names are what the
            // presence below advertises.
            val name = "$t-" + u.getString("id")
            api(token, "POST", "$base/session/$sid/tracks/new", JSONObject()
                .put("sessionDescription", obj("type" to "offer", "sdp" to "v=0\r\n$m\r\n"))
                .put("tracks", org.json.JSONArray().put(obj("location" to "local", "mid" to "$i", "trackName" to name))))
            // A mic goes under "audio" and any other track under "share", so a second non-mic
            // track would replace the first in this map.
            calls.put(if (t == "mic") "audio" else "share", name)
        }
        // Only this presence tells the room which tracks to pull. Before it, the published tracks
        // reach no one.
        api(token, "POST", "/booths/${room.getString("id")}/presence", JSONObject().put("calls", calls))
    }

    /** The SFU's next answer to [call]'s track publish is a passing error. */
    private fun refuseNextPublish(call: BoothCall): String {
        // Needs the call's sessionId to be set already. The key includes the "/api" prefix,
        // because the server matches the full request path.
        val path = "/api/booths/${room.getString("id")}/calls/session/${call.sessionId}/tracks/new"
        // The tests later wait for this entry to disappear, and take that as the refusal having
        // been served.
        StandIn.faults[path] = 503
        return path
    }

    private fun join() {
        a.actJoinBoothPin(pin())
        tap("Join")
        // "Live" showing is the sign that the join went through.
        waitText("Live")
    }

    @Test
    fun lobbyShowsWhoIsInAndFixesPermissions() {
        inHub()
        val (bo, tok) = other("lobby")
        // A null calls value puts Bo in the room without a call, which is enough for the lobby's
        // head count.
        api(tok, "POST", "/booths/${room.getString("id")}/presence", JSONObject().put("calls", JSONObject.NULL))
        // A gathering's room opens the same lobby.
        a.actOpenGatheringBooth(Pin(Db.pinView(Db.newPin(hub, me, "gathering", "Raid", data = obj("booth_id" to room.getString("id"))), me.getString("id"))))
        waitText("1 in the room")
        assertTrue(shown(bo.getString("display_name")))
        // Clicks the "Allow" text view itself instead of going through tap's search for a
        // clickable parent.
        views().first { it is android.widget.TextView && it.text == "Allow" }.performClick()
        assertEquals(7001, shadowOf(a).lastRequestedPermission.requestCode)
        // Robolectric records the permission request but never answers it, so the test delivers
        // the denial itself, with the same code 7001.
        a.onRequestPermissionsResult(7001, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        tap("Open settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        shadowOf(app()).grantPermissions(RECORD_AUDIO)
        // Resuming the activity makes the lobby check the permission again, which swaps "Open
        // settings" for "On".
        android.app.Instrumentation().callActivityOnResume(a)
        assertFalse(shown("Open settings"))
        assertTrue(shown("On"))
        // An ended room has no Join.
        a.actJoinBoothPin(pin(Db.newPin(hub, me, "booth", "Old room", status = "done")))
        assertTrue(shown("This room has ended."))
        assertFalse(shown("Join"))
    }

    @Test
    fun joinConnectsAndShowsEveryoneWithRings() {
        inHub(RECORD_AUDIO)
        val (bo, tok) = other("peer")
        join()
        val uid = me.getString("id")
        // Db's room pin turns "live" once the join has reached the server.
        waitFor("in the room") { Db.pins[room.getString("id")]!!.optString("status") == "live" }
        assertEquals(room.getString("id"), Db.userView(uid)!!.getJSONObject("presence").getJSONObject("in_room").getString("booth_id"))
        peerPublishes(bo, tok, "mic")
        waitText("Bo peer")
        // Their mic is pulled from the SFU and arrives as a track.
        waitFor("their audio") { a.boothCall!!.parties[bo.getString("id")]?.audioTrack != null }
        // Two rings: mine and Bo's.
        assertEquals(2, views().filterIsInstance<SpeakRingView>().size)
        tap("Mute")
        assertTrue(a.boothMuted)
        waitText("· muted")
        tap("Deafen")
        assertTrue(shown("Undeafen"))
        // A person's volume is kept on the device.
        tap("Bo peer")
        // Progress 150 is stored per user as 150 and applied to the call as 150 / 100 = 1.5.
        views().filterIsInstance<SeekBar>().single().progress = 150
        assertEquals(150, Session.volFor(bo.getString("id")))
        assertEquals(1.5, a.boothCall!!.userVolume(bo.getString("id")), 0.0)
        // When they leave, their tile and tracks go.
        a.dismissOverlay()
        api(tok, "POST", "/booths/${room.getString("id")}/leave")
        waitFor("they left") { !shown("Bo peer") && a.boothCall!!.parties.isEmpty() }
    }

    @Test
    fun cameraAndRoomSettings() {
        inHub(RECORD_AUDIO, CAMERA)
        join()
        val call = a.boothCall!!
        // A camera the SFU refuses stops capturing; the next try goes live.
        val path = refuseNextPublish(call)
        tap("Camera on")
        waitFor("refused") { !StandIn.faults.containsKey(path) }
        // Reads the private camCaptureReady flag by reflection, since nothing public shows that
        // capture has stopped.
        val capturing = BoothCall::class.java.getDeclaredField("camCaptureReady").apply { isAccessible = true }
        waitFor("capture stopped") { !capturing.getBoolean(call) }
        assertFalse(call.cameraOn)
        tap("Camera on")
        waitText("Camera off")
        assertTrue(views().any { it is SurfaceViewRenderer } && views().any { it is TileRingView })
        // The camera starts on the front; Flip moves it to the back.
        assertTrue(call.camFront)
        tap("Flip")
        waitFor("back camera") { !call.camFront }
        tap("More")
        // Each setting row holds its label first and its switch at child index 1. The switch is
        // clicked directly.
        fun toggle(label: String) { ((view(label).parent as android.view.ViewGroup).getChildAt(1)).performClick(); idle() }
        toggle("Push to talk")
        assertEquals("ptt", Session.pttMode)
        toggle("Music mode")
        waitFor("music") { call.musicMode }
        toggle("I'm the caller")
        toggle("Duck others when a caller speaks")
        assertFalse(Session.calloutDefault || call.calloutEnabled)
        a.dismissOverlay(); idle()
        // With push to talk on, the call holds the mic until held, and the screen offers "Hold to
        // talk".
        assertTrue(call.pttActive() && shown("Hold to talk"))
        waitText("· caller")
    }

    @Test
    fun shareMyScreenAndWatchAnother() {
        inHub(RECORD_AUDIO)
        join()
        // A share the SFU refuses ends with its service.
        refuseNextPublish(a.boothCall!!)
        tap("Share screen")
        // Stands in for the user's consent to screen capture, answering the activity the app
        // started for a result.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(ShareService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)
        // The refused publish has to stop the foreground service it started.
        waitFor("refused share stopped") { shadowOf(a.application).nextStoppedService?.component?.className == ShareService::class.java.name }
        assertFalse(a.boothCall!!.sharing)
        tap("Share screen")
        val ask = shadowOf(a).nextStartedActivityForResult
        // Unlike the first try, this checks the consent request's code, 4103.
        assertEquals(4103, ask.requestCode)
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        assertEquals(ShareService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)
        waitText("You're sharing your screen")
        tap("Stop")
        waitFor("share stopped") { !a.boothCall!!.sharing && !shown("You're sharing your screen") }
        assertEquals(ShareService::class.java.name, shadowOf(a.application).nextStoppedService.component!!.className)
        // The service shows the foreground notification.
        val svc = Robolectric.buildService(ShareService::class.java).create().startCommand(0, 1).get()
        assertEquals("You're sharing your screen", shadowOf(shadowOf(svc).lastForegroundNotification).contentTitle)
        // Another member's share takes the stage; Low re-pulls it at the quarter layer.
        val (bo, tok) = other("sharer")
        peerPublishes(bo, tok, "mic", "scr")
        waitText("Bo sharer's screen")
        // The stage goes to the peer whose presence advertised a "share" track.
        assertEquals(bo.getString("id"), a.boothCall!!.stageShareUser)
        tap("Low")
        // "q" is the rid the test expects once "Low" re-pulls the share.
        waitFor("quarter layer") { a.boothCall!!.parties[bo.getString("id")]?.shareRid == "q" }
    }

    @Test
    fun clipTheLast30Seconds() {
        inHub()
        join()
        tap("Clip")
        // With no mic granted, the clip ring has no audio yet, so Clip refuses.
        waitText("Nothing to clip yet")
        // The mic allowed mid-call is published; its audio fills the clip ring.
        shadowOf(app()).grantPermissions(RECORD_AUDIO)
        // Granting mid-call and answering request 7001 makes the call publish the mic, and its
        // audio then fills the clip ring.
        a.onRequestPermissionsResult(7001, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("mic audio") { a.boothCall!!.clip.hasAudio() }
        // Robolectric has no real AAC encoder. This one copies each input buffer to its output,
        // with 8192-byte buffers, so saving the clip can run.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        tap("Clip")
        waitText("Clip pinned to the hub")
        val clip = Db.pins.values.last { it.getString("type") == "clip" }
        assertEquals(hub, clip.getString("board_id"))
        // Clip titles start with the room title and a " · " separator.
        assertTrue(clip.getString("title").startsWith("Room title · "))
        assertEquals(1, a.sessionClipsSaved)
    }

    @Test
    fun dockKeepsTheCallAndLeaveEndsIt() {
        inHub(RECORD_AUDIO)
        join()
        val call = a.boothCall
        // Back docks the call: the screen leaves, and the call stays listed as "In the room · …".
        a.handleBack(); idle()
        assertFalse(a.currentScreenIsBooth)
        assertTrue(shown("Room title") && shown("In the room · "))
        tap("Room title")
        assertTrue(a.currentScreenIsBooth)
        assertSame(call, a.boothCall)
        a.handleBack(); idle()
        // A second join of the same room only reopens it.
        a.actJoinBoothPin(pin())
        tap("Back to the room")
        assertSame(call, a.boothCall)
        assertTrue(a.currentScreenIsBooth)
        a.handleBack(); idle()
        // The session id is read before Leave, because Leave clears boothCall.
        waitFor("the call session") { call?.sessionId != null }
        val sid = call!!.sessionId
        tap("Leave")
        assertNull(a.boothCall); assertNull(a.boothPin)
        assertFalse(shown("In the room · "))
        waitText("You left Room title")
        waitFor("room empty") { Db.pins[room.getString("id")]!!.optInt("occupants", -1) == 0 }
        // A presence from the call that has left, arriving late, does not put me back in.
        api(Session.token, "POST", "/booths/${room.getString("id")}/presence", obj("calls" to obj("session_id" to sid)))
        // The room stays empty and "active", and my presence has no room.
        assertEquals(0, Db.pins[room.getString("id")]!!.getInt("occupants"))
        assertEquals("active", Db.pins[room.getString("id")]!!.getString("status"))
        assertTrue(Db.userView(me.getString("id"))!!.getJSONObject("presence").isNull("in_room"))
        tap("Pin a recap")
        waitText("Recap pinned to the hub")
        assertTrue(Db.pins.values.any { it.getString("type") == "recap" && it.getString("title") == "Recap · Room title" })
    }

    @Test
    fun pulledInBySquadmateAndPullMine() {
        inHub()
        val (bo, tok) = other("captain")
        // The squad is Bo's and tied to this hub. Adding me makes me a target of Bo's pull-in.
        val squad = Db.newSquad(bo, "Fireteam", hub)
        Db.addToSquad(squad, me.getString("id"))
        // The pull arrives over the socket, so it has to be up before Bo pulls.
        waitFor("socket") { a.ws?.up == true }
        api(tok, "POST", "/squads/${squad.getString("id")}/pullin", JSONObject().put("board_id", hub))
        waitText("Bo captain is pulling you in")
        // Another squad pulls me into its room too: a second sheet.
        val (cy, tok2) = other("pilot")
        val wing = Db.newSquad(cy, "Wing", hub)
        Db.addToSquad(wing, me.getString("id"))
        api(tok2, "POST", "/squads/${wing.getString("id")}/pullin", JSONObject().put("board_id", hub))
        waitText("Bo pilot is pulling you in")
        // The notification polls deliver the same two pulls: no further sheet, also after "Not now".
        repeat(3) { idle(5000); settle() }
        assertTrue(Session.lastPullNotifId.isNotEmpty())
        assertEquals(listOf(1, 1), listOf("captain", "pilot").map { n -> texts().count { it == "Bo $n is pulling you in" } })
        // "Not now" closes the latest sheet, the pilot's. The polls after it must not bring it
        // back.
        tap("Not now")
        repeat(2) { idle(5000); settle() }
        assertEquals(listOf("Bo captain is pulling you in"), texts().filter { it.endsWith("is pulling you in") })
        tap("Join")
        waitText("Room · Fireteam")
        // A pull I sent myself opens no sheet.
        a.dismissOverlay()
        // A pull whose "by" is my own id must open no sheet.
        a.onWsMessage(obj("t" to "booth.pull", "booth_id" to "p0", "by" to me.getString("id"), "by_name" to "Me"))
        idle()
        assertFalse(shown("is pulling you in"))
        // Pulling my squad in: they get the pull, I land in the lobby.
        ProfilePullIn(a, Squad(Db.squadView(squad))).invoke()
        waitText("Pulled Fireteam in")
        assertTrue(shown("Join"))
        assertTrue(Db.notifications[bo.getString("id")]!!.any { it.getString("type") == "squad_pullin" && it.getJSONObject("data").getString("by") == me.getString("id") })
    }
}
