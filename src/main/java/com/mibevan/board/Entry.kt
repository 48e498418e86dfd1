/*
 * Shows the screens around signing in and finding a first hub: a splash, the sign-in and
 * create-account form, a chooser for users in no hub, a dead-invite page and a two-button confirm
 * sheet. showAuth keeps its mode and busy flags in its closure. A successful login stores the
 * token and user id in Session and sets me, may keep the invite code as pendingJoinCode, and then
 * calls afterLogin. An invite preview request runs alongside and can set inviteErrorLanding, which
 * stops a dead code from being carried past sign-in. Extension wrappers give three of the
 * functions a second call form.
 */
package com.mibevan.board

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.net.URLEncoder
import org.json.JSONObject

/** Brand splash: the wordmark with a red pin head as its full stop. No clicks, no network. */
internal fun splashScreen(a: MainActivity): View {
    // The fading wordmark sits centred on this frame.
    val root = FrameLayout(a).apply { background = boardGlowDrawable() }
    val mark = row(a).apply {
        gravity = Gravity.BOTTOM
        addView(a.txt("corkly", 40f, K.INK, 800, -0.02f))
        addView(PinHeadView(a, 12f).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = a.dp(2f); bottomMargin = a.dp(9f) }
        })
    }
    root.addView(mark, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
    // Starts invisible and fades in over 400 ms.
    mark.alpha = 0f
    mark.animate().alpha(1f).setDuration(400).start()
    return root
}

/** Sign in / create account. [code] is an invite that waits behind the sign-in. */
internal fun showAuth(a: MainActivity, code: String?) {
    a.hideChromeBars()
    // 0 is sign in and 1 is create account; the value picks both the endpoint and the button
    // label.
    var mode = 0
    // Ignores taps while a request is in flight; it is cleared at the start of the callback,
    // whatever the result.
    var busy = false
    val scroll = ScrollView(a)
    val c = col(a).apply { setPadding(a.dp(24f), a.dp(40f), a.dp(24f), a.dp(24f)) }
    scroll.addView(c)
    c.addView(row(a).apply {
        addView(a.txt("corkly", 28f, K.INK, 800))
        addView(a.txt(".", 28f, K.RED, 800))
    })
    val note = a.txt("", 13.5f, K.MUT, 600).apply { visibility = View.GONE; setPadding(0, a.dp(8f), 0, 0) }
    c.addView(note)
    val segSlot = FrameLayout(a).apply { setPadding(0, a.dp(18f), 0, a.dp(14f)) }
    c.addView(segSlot)
    c.addView(a.flabel("Username"))
    val user = a.field("Username").apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }
    c.addView(user)
    c.addView(a.flabel("Password").apply { setPadding(0, a.dp(12f), 0, 0) })
    val pass = a.field("Password").apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    c.addView(pass)
    val error = a.txt("", 12.5f, K.RED, 600).apply { visibility = View.GONE; setPadding(0, a.dp(10f), 0, 0) }
    c.addView(error)
    // Starts with an empty handler; the real listener is set below, once the fields it reads
    // exist.
    val submit = a.ctaBtn("Sign in", "red") {}
    c.addView(submit, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = a.dp(16f) })
    fun paintMode() {
        segSlot.removeAllViews()
        // Rebuilds the segment row on each choice so its selection and the button label follow
        // mode.
        segSlot.addView(a.segRow(listOf("Sign in", "Create account"), mode) { mode = it; paintMode() })
        submit.text = if (mode == 0) "Sign in" else "Create account"
    }
    paintMode()
    submit.setOnClickListener {
        if (busy) return@setOnClickListener
        val u = user.text.toString().trim()
        // The password is not trimmed, unlike the username.
        val p = pass.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            error.text = "Enter a username and password."; error.visibility = View.VISIBLE
            return@setOnClickListener
        }
        busy = true
        error.visibility = View.GONE
        val body = JSONObject().put("username", u).put("password", p)
        Api.request("POST", if (mode == 0) "/login" else "/register", body) { res, err ->
            busy = false
            // Success needs both no error and a non-blank token; a reply without a token shows the
            // generic message.
            val token = res?.s("token") ?: ""
            if (err != null || token.isBlank()) {
                error.text = err?.message ?: "That did not work. Try again."; error.visibility = View.VISIBLE
                return@request
            }
            Session.token = token
            a.me = User(res!!.o("user"))
            Session.userId = a.me!!.id
            // The code is kept only if the preview has not marked it dead; if the preview has not
            // answered yet, the flag is still false and the code is kept.
            if (code != null && !a.inviteErrorLanding) a.pendingJoinCode = code
            a.afterLogin()
        }
    }
    if (code != null) {
        // The code is URL-encoded so any characters in it survive the query string.
        Api.request("GET", "/invites/preview?code=" + URLEncoder.encode(code, "UTF-8"), null) { res, err ->
            note.text = when {
                err == null && res != null && res.b("global") -> "Sign in to use your Corkly invite"
                err == null && res != null -> "Sign in to join " + res.o("board").s("name")
                // A 404 or 410 marks the invite as dead for the login step above.
                isInviteError(err) -> { a.inviteErrorLanding = true; "That invite link doesn't work." }
                else -> "Sign in to use your invite."
            }
            note.visibility = View.VISIBLE
        }
    }
    a.setContent(scroll)
}

@JvmName("showAuthExt")
internal fun MainActivity.showAuth(code: String?) = showAuth(this, code)

/** For a user in no hub yet: join with a code or browse public hubs. */
internal fun entryChooserScreen(a: MainActivity): View {
    // Clears the activity's screen hooks, since this screen sets none of its own.
    a.clearScreenHooks()
    val scroll = ScrollView(a)
    val c = col(a).apply { setPadding(a.dp(16f), a.dp(14f), a.dp(16f), a.dp(22f)) }
    scroll.addView(c)
    c.addView(a.screenTitle("Find your hub"))
    c.addView(a.txt("You are not in a hub yet. Join one with an invite code, or pick a public one.", 14.5f, K.MUT, 400))
    fun card(title: String, sub: String, open: () -> Unit) = row(a).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = a.pressCard()
        setPadding(a.dp(15f), a.dp(15f), a.dp(15f), a.dp(15f))
        addView(col(a).apply {
            addView(a.txt(title, 16f, K.INK, 800))
            addView(a.txt(sub, 12.5f, K.MUT, 400))
        }, LinearLayout.LayoutParams(0, WRAP, 1f))
        addView(ImageView(a).apply {
            setImageResource(R.drawable.ic_chevron_right); setColorFilter(K.MUT)
            layoutParams = LinearLayout.LayoutParams(a.dp(16f), a.dp(16f))
        })
        isClickable = true
        pressable()
        setOnClickListener { open() }
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = a.dp(12f) }
    }
    c.addView(card("Join with a code", "Paste an invite link or type its code.") {
        // Both cards push their screen with a back action that selects the Boards tab.
        a.push(a.joinCodeScreen()) { a.selectTab("boards") }
    })
    c.addView(card("Browse public hubs", "Find a hub by game or genre.") {
        a.push(a.browseHubsScreen()) { a.selectTab("boards") }
    })
    return scroll
}

/** A dead invite: typed wrong, expired, used up or turned off. */
internal fun inviteBadScreen(a: MainActivity): View {
    a.chromeSub("Invite")
    val c = col(a).apply { setPadding(a.dp(16f), a.dp(14f), a.dp(16f), a.dp(14f)) }
    c.addView(a.screenTitle("That invite doesn't work"))
    c.addView(a.txt("It may be typed wrong, expired, used up, or turned off. Ask the person who sent it for a fresh link.", 14.5f, K.MUT, 400))
    c.addView(a.ctaBtn("Go to Home", "black") { a.goBack() }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = a.dp(18f) })
    return c
}

@JvmName("inviteBadScreenExt")
internal fun MainActivity.inviteBadScreen(): View = inviteBadScreen(this)

/** Unknown codes answer 404, expired, revoked or used-up ones 410; no connection is status 0. */
internal fun isInviteError(e: ApiException?): Boolean = e != null && (e.status == 404 || e.status == 410)

/** Two-button confirm sheet; a dim tap dismisses it. */
internal fun MainActivity.confirmSheet(title: String, line: String, noLabel: String? = null, yesLabel: String = "Confirm", onYes: () -> Unit) {
    val c = col(this)
    c.addView(txt(title, 17f, K.INK, 800))
    c.addView(txt(line, 13.5f, K.MUT, 400).apply { setPadding(0, dp(6f), 0, 0) })
    val buttons = row(this).apply { setPadding(0, dp(16f), 0, 0) }
    // Placeholder actions are replaced below, because close only exists after sheet(c) has been
    // built.
    val no = ctaBtn(noLabel ?: "Cancel", "white", ConfirmNoAction)
    val yes = ctaBtn(yesLabel, "red", ConfirmYesAction)
    buttons.addView(no, LL(0, WRAP, 1f))
    buttons.addView(yes, LL(0, WRAP, 1f).apply { marginStart = dp(10f) })
    c.addView(buttons)
    val close = sheet(c)
    no.setOnClickListener { close() }
    // Closes the sheet before running onYes.
    yes.setOnClickListener { close(); onYes() }
}

/**
 * The extension and this function compile to the same JVM signature, so each pair needs distinct
 * JvmName values; the same holds for showAuth and inviteBadScreen.
 */
@JvmName("confirmSheetOf")
internal fun confirmSheet(a: MainActivity, title: String, line: String, noLabel: String? = null, yesLabel: String = "Confirm", onYes: () -> Unit) =
    a.confirmSheet(title, line, noLabel, yesLabel, onYes)
