/*
 * Builds the profile screens: a user's profile (my own or someone else's), the profile editor, the
 * report reason sheet, account settings for password, sessions and deletion, and the Plus page.
 * Each screen returns a padded column that Api.request callbacks fill in later. The follow and
 * friend buttons repaint themselves through ProfileScreenHelpers. Their state lives in Ref boxes
 * that are also handed to the request callbacks. The private builders at the top give these
 * screens the same padding, spacing and button rows.
 */
package com.mibevan.board

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** A screen's padded column inside a ScrollView. */
private fun MainActivity.scrolled(c: LinearLayout): ScrollView {
    c.setPadding(dp(16f), dp(12f), dp(16f), dp(28f))
    return ScrollView(this).apply { addView(c) }
}

/** Adds [v] to [box] with a top gap. */
private fun addTo(box: LinearLayout, v: View, top: Float = 8f) =
    box.addView(v, LL(MATCH, WRAP).apply { topMargin = box.dp(top) })

/** A row of small buttons, each with a gap after it. */
private fun MainActivity.btnRow(vararg items: Pair<String, () -> Unit>): LinearLayout = row().apply {
    // Every button, including the last, gets an 8dp end margin.
    for ((label, fn) in items) addView(btn(label, "white", true).apply { setOnClickListener { fn() } },
        LL(WRAP, WRAP).apply { marginEnd = dp(8f) })
}

/** A tappable card row: [title] (and [sub]) on the left, [end] on the right. */
private fun MainActivity.cardRow(title: String, sub: String?, end: View, onClick: () -> Unit) = row().apply {
    gravity = Gravity.CENTER_VERTICAL; background = pressCard(); setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
    addView(col().apply {
        addView(txt(title, 14.5f, K.INK, 800))
        if (sub != null) addView(txt(sub, 12f, K.MUT, 500))
    }, LL(0, WRAP, 1f))
    addView(end)
    // The card is both clickable and pressable, and the whole row runs onClick.
    isClickable = true; pressable()
    setOnClickListener { onClick() }
}

/** Someone's profile, or mine when [userId] is my id. */
internal fun profileScreen(a: MainActivity, userId: String): View {
    // The own-profile branch is taken only when the id equals the signed-in user's id.
    val own = userId == a.me?.id
    a.chromeSub(if (own) "You" else "Profile")
    val c = a.col()
    val head = a.col()
    val pinsBox = a.col()
    c.addView(head); c.addView(pinsBox)
    // Header and pins fill in only after the user loads. On failure the header shows a one-line
    // message and the pins are never requested.
    Api.request("GET", "/users/$userId") { res, err ->
        if (err != null || res == null) { head.addView(a.txt("That profile didn't load.", 14f, K.MUT, 600)); return@request }
        val uj = res.o("user")
        val u = User(uj)
        // A 110dp banner is drawn only when bannerUrl is present.
        u.bannerUrl?.let { url ->
            head.addView(ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; Img.load(this, url) },
                LL(MATCH, a.dp(110f)).apply { bottomMargin = a.dp(12f) })
        }
        val top = a.row().apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(a.avatar(u, 72f, presenceDot = u.presenceDotKey()))
        val names = a.col()
        val nameRow = a.row().apply { gravity = Gravity.CENTER_VERTICAL }
        nameRow.addView(a.txt(u.displayName, 20f, K.INK, 800))
        if (u.plus) nameRow.addView(a.txt("PLUS", 10f, Color.WHITE, 800, 0.1f).apply {
            background = pillBg(K.RED, K.RED, a); setPadding(a.dp(7f), a.dp(2f), a.dp(7f), a.dp(2f))
        }, LL(WRAP, WRAP).apply { marginStart = a.dp(8f) })
        names.addView(nameRow)
        names.addView(a.txt("@" + u.username, 13f, K.MUT, 600))
        names.addView(a.txt(u.presenceLine(), 12.5f, K.MUT, 500))
        top.addView(names, LL(0, WRAP, 1f).apply { marginStart = a.dp(14f) })
        // Only other people's profiles get the overflow menu with Report and Block.
        if (!own) top.addView(a.iconBtn(R.drawable.ic_more_vertical, 30f).apply {
            setOnClickListener {
                a.menuSheet(u.displayName, listOf("Report" to ProfileReportUser(a, u), "Block" to ProfileBlockConfirm(a, u)), setOf("Block"))
            }
        })
        head.addView(top)
        fun line(t: String, color: Int = K.INK) = addTo(head, a.txt(t, 13.5f, color, 500), 6f)
        if (u.bio.isNotBlank()) line(u.bio)
        // Only counts that are present go in the line. With followers 3 and friends 1 it reads "3
        // followers · 1 friends", and it is dropped when all three are null.
        listOfNotNull(u.followersCount?.let { "$it followers" }, u.followingCount?.let { "$it following" },
            u.friendsCount?.let { "$it friends" }).takeIf { it.isNotEmpty() }?.let { line(it.joinToString(" · "), K.MUT) }
        if (u.rank.isNotBlank()) line(u.rank)
        for (k in u.platformIds.keys()) line(k + ": " + u.platformIds.s(k), K.MUT)
        if (u.gamesShelf.isNotEmpty()) line(u.gamesShelf.joinToString(" · ") { it.s("name") })
        // A createdAt of 0 is taken as unknown, and the "Joined" line is skipped.
        if (u.createdAt != 0L) line("Joined " + K.monthYear(u.createdAt), K.MUT)
        if (uj.has("showed_up")) {
            // showed_up comes either as an object with a score, where a null score gives null, or
            // as a number. Values in 0..1 are fractions times 100, so 0.75 gives 75 and 1.0 gives
            // 100. Values above 1 up to 100 are used as they are, so 42 gives 42; anything else
            // gives null.
            val pct = when (val v = uj.opt("showed_up")) {
                is JSONObject -> if (v.isNull("score")) null else v.i("score")
                is Number -> v.toDouble().let { if (it in 0.0..1.0) (it * 100).toInt() else if (it in 1.0..100.0) it.toInt() else null }
                else -> null
            }
            val ring = a.row().apply { gravity = Gravity.CENTER_VERTICAL }
            ring.addView(RingView(a, pct, 56f))
            ring.addView(a.txt("Showed-Up · " + showedUpLabel(uj), 13.5f, K.INK, 700), LL(WRAP, WRAP).apply { marginStart = a.dp(12f) })
            addTo(head, ring, 12f)
        }
        if (!own) {
            val followRow = a.row()
            val friendRow = a.row()
            // Fresh boxes per paint: no follow button drawn yet, following seeded from youFollow,
            // and friend state from the response's friend_state.
            ProfileScreenHelpers.paintFollow(followRow, Ref.ObjectRef<LinearLayout?>(), a, Ref.BooleanRef().apply { element = u.youFollow }, u, a)
            ProfileScreenHelpers.paintFriend(friendRow, Ref.ObjectRef<String?>().apply { element = res.sn("friend_state") }, a, u, a)
            addTo(head, a.row().apply { addView(followRow, LL(WRAP, WRAP).apply { marginEnd = a.dp(8f) }); addView(friendRow) }, 14f)
            val meId = a.me?.id ?: ""
            val acts = mutableListOf<Pair<String, () -> Unit>>("Message" to OpenDmAction(a, u), "Send a pin" to SendPinAction(a, u))
            if (a.squads.any { it.stateOf(meId) != "invited" }) acts.add("Add to squad" to { inviteToSquadSheet(a, u) })
            addTo(head, a.btnRow(*acts.toTypedArray()))
        } else {
            addTo(head, a.btnRow("Edit profile" to {
                a.profileEditReturn = ProfileOpenSelf(a)
                EditProfileOpener(a).invoke()
            }, "People" to OpenPeopleAction(a), "Account" to { a.push(accountScreen(a), ReselectTabAction(a)) }), 14f)
            addTo(head, a.cardRow("Corkly Plus", null, a.txt(if (u.plus) "On" else "Get Plus", 13f, K.RED, 800)) {
                a.push(plusScreen(a), ProfileBoxBackCallback(a))
            }, 14f)
            // userId is my own id here, so this lists my squads other than invitations.
            val squads = a.squads.filter { it.stateOf(userId) != "invited" }
            if (squads.isNotEmpty()) addTo(head, a.sectionTitle("Your squads"), 18f)
            for (s in squads) addTo(head, a.row().apply {
                gravity = Gravity.CENTER_VERTICAL; isClickable = true
                addView(a.txt(s.name, 14f, K.INK, 700), LL(0, WRAP, 1f))
                addView(a.btn("Pull in", "red", true).apply { setOnClickListener { ProfilePullIn(a, s).invoke() } })
                // The back action runs SquadBack and then puts the "You" title back.
                setOnClickListener { a.pushPreserving(squadScreen(a, s)) { SquadBack(a).invoke(); a.chromeSub("You") } }
            })
        }
        // One pins request goes out per board. All of them share the counter, which starts at the
        // board count, and one result list; with no boards nothing is requested.
        val remaining = Ref.IntRef().apply { element = a.boards.size }
        val mine = mutableListOf<Pin>()
        for (b in a.boards) Api.request("GET", "/boards/${b.id}/pins", null, ProfileClipsCallback(remaining, mine, a, pinsBox, a, u))
    }
    return a.scrolled(c)
}

/** The Follow and friend buttons of someone's profile. */
internal object ProfileScreenHelpers {
    fun paintFollow(
        followRow: LinearLayout,
        followBtn: Ref.ObjectRef<LinearLayout?>,
        ctx: MainActivity,
        following: Ref.BooleanRef,
        user: User,
        activity: MainActivity,
    ) {
        // The previous button is removed through the box, so a repaint replaces it instead of
        // adding a second one.
        followBtn.element?.let { followRow.removeView(it) }
        val on = following.element
        val b = ctx.row().apply {
            // Following is drawn ink-filled with white text; not following is white with ink text.
            background = pillBg(if (on) K.INK else Color.WHITE, K.INK, ctx)
            setPadding(ctx.dp(14f), ctx.dp(7f), ctx.dp(14f), ctx.dp(7f))
            addView(ctx.txt(if (on) "Following" else "Follow", 12.5f, if (on) Color.WHITE else K.INK, 800))
            isClickable = true; pressable()
            setOnClickListener {
                // following is read when tapped, not at paint time, so the request matches the
                // box's current value.
                if (following.element) Api.request("DELETE", "/users/${user.id}/follow", null,
                    UnfollowCallback(activity, following, followRow, followBtn, ctx, user))
                else Api.request("POST", "/users/${user.id}/follow", JSONObject(),
                    FollowCallback(activity, following, user, followRow, followBtn, ctx))
            }
        }
        followBtn.element = b
        followRow.addView(b)
    }

    fun paintFriend(
        friendRow: LinearLayout,
        friendState: Ref.ObjectRef<String?>,
        ctx: MainActivity,
        user: User,
        activity: MainActivity,
    ) {
        friendRow.removeAllViews()
        // "friends" and "sent" show a plain label. Any other value, null included, shows a red
        // button.
        when (val st = friendState.element) {
            "friends", "sent" -> friendRow.addView(ctx.txt(if (st == "friends") "Friends" else "Request sent", 12.5f, K.MUT, 800)
                .apply { setPadding(ctx.dp(4f), ctx.dp(7f), ctx.dp(4f), ctx.dp(7f)) })
            else -> friendRow.addView(ctx.btn(if (st == "incoming") "Accept request" else "Add friend", "red", true).apply {
                setOnClickListener {
                    Api.request("POST", "/friends/request", JSONObject().put("user_id", user.id),
                        FriendRequestCallback(activity, friendState, friendRow, ctx, user))
                }
            })
        }
    }
}

/** Edit profile: photo, banner, name, bio, playing now, status. */
internal fun MainActivity.editProfileScreen(): View {
    chromeSub("Edit profile", ProfileEditReturn(this))
    hideTabBarForForm()
    val c = col()
    val photoRow = row().apply { gravity = Gravity.CENTER_VERTICAL }
    val avSlot = FrameLayout(this)
    // The avatar slot is rebuilt from me. The photo picker's callback calls this again to show the
    // new image.
    fun fillAv() { avSlot.removeAllViews(); avSlot.addView(avatar(me, 64f)) }
    fillAv()
    photoRow.addView(avSlot, LL(WRAP, WRAP).apply { marginEnd = dp(12f) })
    photoRow.addView(btnRow("Change photo" to { pickProfileImage("avatar") { fillAv() } }, "Change banner" to { pickProfileImage("banner") }))
    c.addView(photoRow)
    fun labeled(label: String, v: View) { addTo(c, flabel(label), 16f); addTo(c, v, 6f) }
    val nameF = field("Name", me?.displayName ?: "")
    val bioF = field("Bio", me?.bio ?: "", true)
    val gameF = field("Playing now", me?.gameStatus ?: "")
    labeled("Name", nameF); labeled("Bio", bioF); labeled("Playing now", gameF)
    val keys = listOf("online", "idle", "dnd")
    // A status outside the three keys gives index -1, which becomes 0, so it falls back to
    // "online".
    var status = keys.indexOf(me?.status).coerceAtLeast(0)
    val segSlot = FrameLayout(this)
    fun paintSeg() {
        segSlot.removeAllViews()
        // A segment tap stores its index and repaints the row so the selection shows.
        segSlot.addView(segRow(listOf("Online", "Away", "Do not disturb"), status) { status = it; paintSeg() })
    }
    paintSeg()
    labeled("Status", segSlot)
    addTo(c, ctaBtn("Save", "red") {
        val name = nameF.text.toString().trim()
        // An empty trimmed name is refused. On save the index maps back to a key, so 2 sends
        // "dnd".
        if (name.isEmpty()) toast("Add a name")
        else Api.request("PATCH", "/me", JSONObject().put("display_name", name).put("bio", bioF.text.toString().trim())
            .put("game_status", gameF.text.toString().trim()).put("status", keys[status]), SaveProfileCallback(this))
    }, 22f)
    return scrolled(c)
}

/** Asks why, then reports [targetId] of [kind]. */
internal fun reportSheet(a: MainActivity, kind: String, targetId: String) {
    // Each reason becomes a menu entry that posts the kind, target, current board id and the
    // chosen reason.
    a.menuSheet("Why are you reporting this?", listOf("Spam or scam", "Harassment", "Cheating", "Something else").map { r ->
        r to {
            Api.request("POST", "/reports", JSONObject().put("kind", kind).put("target_id", targetId)
                .put("board_id", a.board?.id ?: "").put("reason", r)) { _, err ->
                a.toast(if (err != null) err.message ?: "Couldn't send the report" else "Report sent. Officers will look at it.")
            }
        }
    })
}

/** Account: password, sessions, sign out, delete account. */
internal fun accountScreen(a: MainActivity): View {
    a.chromeSub("Account")
    a.hideTabBarForForm()
    val c = a.col()
    c.addView(a.txt("Signed in as @" + (a.me?.username ?: ""), 14f, K.INK, 700))
    addTo(c, a.sectionTitle("Password"), 20f)
    // Both password fields use the text-password input type.
    val pw = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    val curF = a.field("Current password").apply { inputType = pw }
    val newF = a.field("New password").apply { inputType = pw }
    val pwErr = a.txt("", 12.5f, K.RED, 600)
    // The box is created before the password button so its callback can reload sessions. It is
    // filled in just below.
    val loadSessionsRef = Ref.ObjectRef<() -> Unit>()
    addTo(c, curF); addTo(c, newF); addTo(c, pwErr, 6f)
    addTo(c, a.ctaBtn("Change password", "black") {
        pwErr.text = ""
        // Both fields must be non-blank before the change is sent.
        if (curF.text.isBlank() || newF.text.isBlank()) pwErr.text = "Fill in both"
        else Api.request("POST", "/me/password", JSONObject().put("current", curF.text.toString()).put("new", newF.text.toString()),
            AccountPasswordChangedCallback(pwErr, a, curF, newF, loadSessionsRef))
    })
    addTo(c, a.sectionTitle("Sessions"), 22f)
    val sBox = a.col()
    c.addView(sBox)
    // Holds the last loaded sessions for "Sign out everywhere else"; it is empty until the first
    // load answers.
    var sessions = emptyList<JSONObject>()
    loadSessionsRef.element = {
        Api.request("GET", "/sessions") { res, err ->
            if (err == null && res != null) {
                sessions = res.a("sessions").objs()
                sBox.removeAllViews()
                for (s in sessions) addTo(sBox, a.row().apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(a.col().apply {
                        addView(a.txt(s.s("device"), 14f, K.INK, 700))
                        addView(a.txt("Last active " + K.relTime(s.l("last_seen")).lowercase(), 12f, K.MUT, 500))
                    }, LL(0, WRAP, 1f))
                    // The current session gets a label instead of a sign-out button.
                    if (s.b("current")) addView(a.txt("THIS DEVICE", 11f, K.RED, 800, 0.16f))
                    else addView(a.btn("Sign out", "white", true).apply {
                        setOnClickListener { Api.request("DELETE", "/sessions/" + s.s("id"), null, RevokeSessionCallback(a, loadSessionsRef)) }
                    })
                })
            }
        }
    }
    loadSessionsRef.element()
    addTo(c, a.ctaBtn("Sign out everywhere else", "white") {
        // Only sessions not marked current are revoked.
        val others = sessions.filter { !it.b("current") }
        if (others.isEmpty()) a.toast("No other sessions")
        else {
            // One DELETE per other session runs in parallel. All share the remaining count and a
            // failure flag passed to RevokeAllCallback.
            val left = Ref.IntRef().apply { element = others.size }
            val failed = Ref.BooleanRef()
            for (s in others) Api.request("DELETE", "/sessions/" + s.s("id"), null, RevokeAllCallback(left, failed, a, loadSessionsRef))
        }
    }, 12f)
    val chevron = ImageView(a).apply { setImageResource(R.drawable.ic_chevron_right); setColorFilter(K.INK); layoutParams = LL(a.dp(16f), a.dp(16f)) }
    addTo(c, a.cardRow("Safety", "People you blocked, and reports in hubs you run", chevron) {
        // Back shows this screen again as it was, with its own bar.
        a.pushPreserving(a.safetyScreen()) { a.preservedBack(); a.chromeSub("Account"); a.hideTabBarForForm() }
    }, 22f)
    addTo(c, a.ctaBtn("Sign out", "white") { a.signOut() }, 12f)
    addTo(c, a.col().apply {
        background = a.pressCard(K.RED); setPadding(a.dp(14f), a.dp(12f), a.dp(14f), a.dp(14f))
        addView(a.txt("Delete account", 14.5f, K.RED, 800))
        addTo(this, a.txt("Your profile, messages and squads go. Your pins stay, shown as Former member.", 12.5f, K.MUT, 500), 4f)
        addTo(this, a.ctaBtn("Delete account", "red") {
            // Account deletion is sent only after this confirm sheet.
            a.confirmSheet("Delete your account?", "Your profile, messages and squads go. Your pins stay, shown as Former member. There is no undo.", null, "Delete account") {
                Api.request("DELETE", "/me", null, DeleteAccountCallback(a))
            }
        }, 12f)
    }, 22f)
    return a.scrolled(c)
}

/** Corkly Plus. */
internal fun plusScreen(a: MainActivity): View {
    a.chromeSub("Corkly Plus")
    val box = a.col()
    // The placeholder stays until PlusRender answers.
    box.addView(a.txt("Loading…", 13f, K.MUT, 600))
    Api.request("GET", "/plus", null, PlusRender(a, box))
    return a.scrolled(box)
}

/** Fills the Plus box: on Plus, checkout, or payments not live yet. */
internal fun renderPlus(activity: MainActivity, box: LinearLayout, configured: Boolean) {
    box.removeAllViews()
    val me = activity.me
    fun t(s: String, size: Float, color: Int) = box.addView(activity.txt(s, size, color, 800), LL(MATCH, WRAP).apply { bottomMargin = activity.dp(12f) })
    // Checked in order: an active plan wins, then a configured checkout, then the not-live notice.
    when {
        me?.plus == true -> {
            t("You have Plus", 22f, K.INK)
            me.plusPlan?.let { t(it, 14f, K.MUT) }
            // Buttons that should do nothing get EmptyAction as their click.
            box.addView(activity.ctaBtn("You're on Plus", "white", onClick = EmptyAction))
        }
        configured -> {
            t("Corkly Plus", 22f, K.INK)
            box.addView(activity.ctaBtn("Get Plus", "red") { Api.request("POST", "/plus/checkout", JSONObject(), CheckoutCallback(activity)) })
        }
        else -> {
            t("Payments aren't live yet · checkout opens when they are.", 14f, K.MUT)
            box.addView(activity.ctaBtn("Checkout opens soon", "white", onClick = EmptyAction))
        }
    }
}
