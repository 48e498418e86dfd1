/*
 * Tests the pin composer end to end. Each test seeds a fresh hub and member in Db and signs in. It
 * then opens the Feed's prompt, picks a type on the sheet and fills the form's fields, found by
 * hint. After tapping "Pin it", it reads the stored pins back from Db, filtered by hub id. Beyond
 * each type's stored shape, it covers the date and time pickers, a photo picked through an
 * activity result, the offline queue flushed by a network callback, and the server's mute and
 * banned-word refusals shown as toasts. hub sets the hubName and bid that the other helpers need,
 * so every test calls it first.
 */
package com.mibevan.board

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import corkly.server.Db
import corkly.server.StandIn
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork

class ComposerTest : AppTest() {
    private lateinit var hubName: String
    private lateinit var bid: String

    /** Signs in a fresh member of a fresh hub that already holds one pin; [own] makes them its owner. */
    private fun hub(own: Boolean = true): JSONObject {
        val name = "c" + System.nanoTime().toString().takeLast(8)
        val u = Db.newUser(name)
        // With own = false, the hub belongs to the seeded user "mara", and this member only joins
        // it.
        val b = Db.newBoard(if (own) u else Db.userByName("mara")!!, "Hub $name")
        hubName = b.getString("name"); bid = b.getString("id")
        Db.join(bid, u.getString("id"))
        // The pin already there lets a test check that a new pin lands above it in the feed.
        Db.newPin(bid, u, "post", "Older pin")
        signIn(name)
        return u
    }

    private fun pins() = Db.pins.values.filter { it.getString("board_id") == bid }
    /**
     * Throws if no pin in this hub has that title.
     */
    private fun pin(title: String) = pins().first { it.getString("title") == title }
    /**
     * Matches the hint exactly and takes the first shown field.
     */
    private fun field(hint: String) = fields().first { it.hint == hint }

    /** Feed tab, its prompt, then [label] on the type sheet. */
    private fun compose(label: String) {
        tap("Feed")
        waitText("Pin something to $hubName")
        tap("Pin something to $hubName")
        tap(label)
    }

    /** Pin it, then the [toast] and, unless [stays], back off the form. */
    private fun pinIt(toast: String = "Pinned", stays: Boolean = false) {
        tap("Pin it")
        // Waits for the toast, and for the form to be gone or still shown as [stays] says. With
        // stays = false, a pin that failed but left the form open keeps this waiting until it
        // times out.
        waitFor(toast) { shown(toast) && stays == shown("Pin it") }
    }

    @Test
    fun typeSheetOpensEachTypesForm() {
        hub()
        // Each type's label on the sheet, with a line that only its form shows.
        val asks = mapOf("Post" to "Add a photo", "Poll" to "Add option", "Thread" to "SAY MORE", "Gathering" to "No time yet",
            "Callout" to "PLATFORM", "Challenge" to "Opponent: Anyone (open)", "Game night" to "Pick a night", "Room" to "ROOM NAME")
        for ((label, line) in asks) {
            compose(label)
            waitText("NEW " + label.uppercase())
            assertTrue("$label asks $line", shown(line))
            // The owner's forms offer the officers-only choice.
            assertTrue(shown("Officers only"))
            a.handleBack(); idle()
        }
    }

    @Test
    fun gameNightPinnedWithPickedTimeLandsOnTopOfTheFeed() {
        hub()
        compose("Game night")
        field("Title").setText("Friday frag night")
        field("one per line: name | link").setText("Map pack | https://maps.example/pack\nVoice check")
        tap("Pick a night")
        // Three days ahead at 20:30:00.000, local time, matching what the two dialogs set below.
        val at = Calendar.getInstance().apply { add(Calendar.DATE, 3); set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar's 0-based month fits DatePickerDialog.updateDate, which also counts months
            // from 0.
            updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE)); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(20, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        // The form shows the picked time with the zone name that K.zone gives for that instant.
        waitText("8:30 PM " + K.zone(at.timeInMillis))
        pinIt()
        waitText("Friday frag night")
        val t = texts()
        // A lower index is higher on the screen, so the new pin sits above "Older pin".
        assertTrue(t.indexOf("Friday frag night") < t.indexOf("Older pin"))
        val d = pin("Friday frag night").getJSONObject("data")
        assertEquals(at.timeInMillis, d.getLong("starts_at"))
        // Each line splits into a name and an optional link. "Voice check" has no link, so its
        // item has no url.
        assertEquals("https://maps.example/pack", d.getJSONArray("items").getJSONObject(0).getString("url"))
        assertFalse(d.getJSONArray("items").getJSONObject(1).has("url"))
    }

    @Test
    fun eachTypeIsStoredWithItsRules() {
        val me = hub()
        // Each pinIt waits for the form to close before the next compose starts.
        compose("Poll"); field("The question").setText("Which raid?"); field("Option 1").setText("Vault"); field("Option 2").setText("Garden"); pinIt()
        compose("Callout"); field("Game").setText("Apex"); field("Slots").setText("3"); pinIt()
        compose("Gathering"); field("Title").setText("Meetup"); pinIt()
        compose("Room"); field("Room name").setText("Late lobby"); pinIt()
        val rival = Db.newUser("r" + System.nanoTime().toString().takeLast(8), displayName = "Rival Rae")
        Db.join(bid, rival.getString("id"))
        compose("Challenge"); tap("Opponent: Anyone (open)"); waitText("Challenge who?"); tap("Rival Rae"); waitText("Opponent: Rival Rae"); pinIt()
        val poll = pin("Which raid?")
        assertEquals(me.getString("id"), poll.getString("author_id"))
        assertEquals(listOf("Vault", "Garden"), poll.getJSONArray("results").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("option") } })
        // The Callout form is stored as type "lfg", and "Slots" = 3 becomes three slots.
        assertEquals(3, pins().first { it.getString("type") == "lfg" }.getJSONArray("slots").length())
        // A new gathering starts as a draft, while a new room starts active and empty.
        assertEquals("draft", pin("Meetup").getString("status"))
        assertEquals("active", pin("Late lobby").getString("status"))
        assertEquals(0, pin("Late lobby").getInt("occupants"))
        assertEquals(rival.getString("id"), pins().first { it.getString("type") == "challenge" }.getJSONObject("data").getString("opponent_id"))
        waitText("Time not set yet · the host picks a time and the roster opens.")
    }

    @Test
    fun emptyRequiredFieldsAreRefusedBeforeAnyRequest() {
        hub()
        val before = pins().size
        // Each refusal keeps the form open, so Back leaves it before the next type.
        compose("Thread"); pinIt("Add a title", true); a.handleBack(); idle()
        compose("Poll"); field("The question").setText("Which?"); field("Option 1").setText("Only one"); pinIt("Add at least two options", true); a.handleBack(); idle()
        compose("Callout"); pinIt("Name the game", true); a.handleBack(); idle()
        compose("Game night"); field("Title").setText("Night"); pinIt("Pick a time", true); a.handleBack(); idle()
        compose("Post"); pinIt("Write something or add a photo", true)
        // Gives any request that went out time to land before the count is compared.
        idle(500)
        assertEquals(before, pins().size)
    }

    @Test
    fun pickedPhotoIsUploadedAndItsUrlGoesIntoThePin() {
        hub()
        compose("Post")
        val bytes = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val f = File.createTempFile("shot", ".jpg").apply { writeBytes(bytes) }
        tap("Add a photo")
        // Delivers the picker's result for request 4102 directly, as if the user had chosen the
        // temp file.
        shadowOf(a).callOnActivityResult(4102, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText("Remove")
        pinIt()
        // A Post has no title, so the pin is found by the empty title.
        val url = pin("").getJSONObject("data").getString("media_url")
        assertEquals("image", pin("").getJSONObject("data").getString("media_kind"))
        // Db.media is keyed by the fourth "/"-separated piece of the URL. The stored bytes must
        // equal the file's 8 bytes.
        assertArrayEquals(bytes, Db.media[url.split("/")[3]]!!.bytes)
    }

    @Test
    fun failedUploadSaysSoAndThePinGoesWithoutIt() {
        hub()
        compose("Post")
        tap("Add a photo")
        // A file that can't be read makes the upload fail, and the form says so.
        shadowOf(a).callOnActivityResult(4102, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/nonexistent/shot.jpg"))))
        waitText("Upload failed · try again")
        field("Say more").setText("No photo after all")
        pinIt()
        assertFalse(pins().first { it.getString("body") == "No photo after all" }.getJSONObject("data").has("media_url"))
    }

    @Test
    fun offlinePinsWaitAndGoOutWhenBackOnline() {
        hub()
        // The socket's state also sets Api.online: let its report reach the app first.
        waitFor("the socket") { a.ws?.up == true }; settle()
        try {
            Api.online = false
            compose("Thread"); field("Title").setText("Queued one"); pinIt("You're offline · it sends when you're back")
            waitText("1 pin waiting to send")
            // The second pin tests a failed send while online: the server is stopped, so that pin
            // is queued too.
            Api.online = true
            compose("Thread"); field("Title").setText("Queued two")
            StandIn.stop()
            pinIt("You're offline · it sends when you're back")
        } finally { Api.online = true; StandIn.start() }
        assertEquals(2, Session.queuedCount())
        assertTrue(pins().none { it.getString("title").startsWith("Queued") })
        val net = ShadowNetwork.newInstance(1)
        // Losing and regaining a network through every registered callback is what makes the queue
        // send.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onLost(net); it.onAvailable(net) }
        waitText("Sent 2 queued pins")
        waitFor("the waiting line to go") { !shown("waiting to send") }
        assertEquals(2, pins().count { it.getString("title").startsWith("Queued") })
    }

    @Test
    fun mutedMemberAndBannedWordsAreRefusedPlainly() {
        val me = hub(own = false)
        // The member row is changed in place, so the later put("muted", false) lifts the mute on
        // the server side.
        val row = Db.members[bid]!![me.getString("id")]!!.put("muted", true)
        // A member who doesn't own the hub isn't offered the officers-only choice.
        compose("Thread"); assertFalse(shown("Officers only"))
        field("Title").setText("Hello all"); pinIt("You're muted in this hub for now.", true)
        row.put("muted", false)
        Db.boards[bid]!!.put("automod", JSONObject().put("banned_words", JSONArray().put("spoiler")))
        // "SPOILER" is refused for the lowercase banned word, so the match ignores case.
        field("Title").setText("Big SPOILER ahead"); pinIt("This hub doesn't allow the word \"spoiler\".", true)
        // Only the seeded "Older pin" is stored after both refusals.
        assertEquals(1, pins().size)
        // "Spoilers" gets through, so this test expects the check to match whole words, not
        // substrings.
        field("Title").setText("Spoilers are fine"); pinIt()
    }
}
