package com.mibevan.board

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import corkly.server.Db
import corkly.server.StandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Base of the app's tests: the stand-in server, the app under Robolectric, and ways to drive it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init { StandIn.start() }

    lateinit var a: MainActivity

    fun launch(link: String? = null): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.mibevan.board", "com.mibevan.board.MainActivity")
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        if (::a.isInitialized) a.ws?.disconnect()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        a = controller.get()
        return a
    }

    lateinit var controller: ActivityController<MainActivity>

    /** Ends this test's app: its socket and late replies would otherwise reach into the next test. */
    @After
    fun closeApp() {
        if (::a.isInitialized) { a.ws?.disconnect(); a.ws = null; settle() }
        Api.online = true
    }

    /** Opens a link while the app runs, as the system hands it to the one instance. */
    fun openLink(link: String) { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); idle() }

    /** Runs the main looper, moving its clock on by [ms]. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Drives the main looper until [cond] holds, the server answering on its own threads. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle(10)
            if (cond()) return
            Thread.sleep(15)
        }
        fail("Timed out waiting for $what; the screen shows: ${texts()}")
    }

    /** Waits until the server has had nothing to answer for a while and the main looper is idle. */
    fun settle() {
        var quiet = 0
        waitFor("requests to finish") {
            quiet = if (StandIn.busy.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
            quiet >= 5
        }
    }

    fun views(root: View = a.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(): List<String> = views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun shown(text: String) = texts().any { it.contains(text) }

    fun waitText(text: String) = waitFor("\"$text\"") { shown(text) }

    fun view(text: String): View =
        views().lastOrNull { it is TextView && it.isShown && it.text.toString() == text } ?: run { fail("No \"$text\" in ${texts()}"); throw AssertionError() }

    /** Taps the view that shows [text] (once it shows), or its nearest clickable parent. */
    fun tap(text: String) {
        waitFor("\"$text\"") { texts().contains(text) }
        var v: View? = view(text)
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: fail("\"$text\" is not clickable").let { return }).performClick()
        idle()
    }

    /** Pulls the shown list down, as a finger does to refresh it. */
    fun pull() {
        val sv = views().first { it is ScrollView && it.isShown }
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        idle()
    }

    fun fields(): List<EditText> = views().filterIsInstance<EditText>().filter { it.isShown }

    /** A new account, signed in through the auth screen. */
    fun signIn(username: String = "u" + System.nanoTime().toString().takeLast(9), password: String = "corkboard"): String {
        if (Db.userByName(username) == null) Db.newUser(username, password)
        launch()
        idle(2300)
        waitText("PASSWORD")
        fields()[0].setText(username); fields()[1].setText(password)
        tap("Sign in")
        waitFor("signed in") { a.me != null && a.currentTab.isNotEmpty() && !shown("PASSWORD") }
        return username
    }
}
