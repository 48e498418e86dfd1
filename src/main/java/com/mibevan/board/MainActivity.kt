/*
 * Runs the signed-in app in one Activity. It builds a fixed view tree: a chrome bar, a content
 * frame that screens swap into, the booth dock and the tab bar, with a sheet host and a toast
 * layer stacked above them. A cold start goes onCreate, splash, restoreSession, and once the intro
 * hold has passed afterLogin loads hubs and squads, routes any deep link, and starts the socket, a
 * 5 s poll loop and a 45 s presence loop. Screens install per-navigation hooks (screenWsHook,
 * screenPollHook, screenPollIntervalMs), which socket messages, the poll loop, resume and pin
 * actions call back into, and the chrome setters clear them. Back walks the open sheet, the back
 * stack, the tab roots and then a two-press exit banner.
 */
package com.mibevan.board

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Activity shell: owns navigation, the screen stack, top bar, and the
 * persistent booth dock. Data goes through [Api] and refreshes via the
 * [WsClient] socket and polling.
 */
class MainActivity : Activity(), WsClient.Listener {

    // ---- State -------------------------------------------------------------
    var me: User? = null
    /**
     * Hubs the account belongs to, replaced as a whole by loadBoards when its request succeeds and
     * left as they were when it fails.
     */
    var boards: List<Board> = emptyList()
    /**
     * The selected hub: loadBoards picks the one matching Session.boardId, else the first, else
     * null, and connectWs does nothing while it is null.
     */
    var board: Board? = null
    /**
     * Squads from the last successful /squads load, also edited in place by applySquadUpsert and
     * applySquadRemove.
     */
    var squads: List<Squad> = emptyList()
    /**
     * Number of notifications with is_read == 0 from the latest refreshNotifBadge response.
     */
    var unreadNotifs = 0
    /**
     * Set from a /join/<code> deep link and cleared by routePending before it acts on the code.
     */
    var pendingJoinCode: String? = null
    var pendingPinId: String? = null
    /**
     * When true, afterLogin shows the bad-invite screen once and resets this flag.
     */
    var inviteErrorLanding = false
    /** When each room's pull sheet last opened (booth id -> ms). */
    val pullShownAt = HashMap<String, Long>()
    var justJoinedBoardName: String? = null
    var pinnedFlash = false
    var justJoinedInviter: String? = null
    /**
     * The room the user is in; while it is non-null and the booth screen isn't showing, renderDock
     * draws the dock for it. signOut clears it.
     */
    var boothPin: Pin? = null
    /**
     * Re-run on every onResume and after every permission result, so the booth screen can redraw
     * its permission state.
     */
    var boothPrimingRefresh: (() -> Unit)? = null
    var boothMuted = false
    var boothDeaf = false
    /**
     * Wall-clock ms when the room was joined; 0 makes elapsedText return 0:00.
     */
    var boothJoinedAt = 0L
    /**
     * Receives the screen-capture consent and the mic and camera grants; every call on it is
     * null-safe, so results that arrive with no call are dropped.
     */
    var boothCall: BoothCall? = null
    var clipPendingBoardId: String? = null
    var clipPendingBoothTitle: String = ""
    var clipPendingAt = 0L
    var sessionClipsSaved = 0
    val sessionClipDurs = mutableListOf<String>()
    var boothPeakCount = 0
    /**
     * The socket for the selected hub; connectWs closes and replaces it, and signOut closes and
     * nulls it.
     */
    var ws: WsClient? = null
    /**
     * Kept by the default-network callback: onLost sets it, and onAvailable clears it and, if it
     * was set and someone is signed in, flushes the request queue.
     */
    var offline = false
    /**
     * True while the booth screen is up, which makes renderDock skip the dock; selectTab and
     * goBack reset it to false.
     */
    var currentScreenIsBooth = false
    var profileEditReturn: (() -> Unit)? = null
    /**
     * Guard so that afterLogin running more than once never starts a second poll loop.
     */
    private var pollRunning = false
    private var heartbeatRunning = false
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Uptime ms at which the splash appeared; while it is 0, afterIntro runs its action at once.
     */
    private var splashAtMs = 0L
    /**
     * Id of the newest unread message notification seen so far; while empty, the first one found
     * is only recorded, not replayed to the screen hook.
     */
    private var lastMsgNotifId = ""
    /**
     * How long the splash holds the screen before anything replaces it.
     */
    private val INTRO_HOLD_MS = 2250L

    // ---- Views -------------------------------------------------------------
    private lateinit var root: FrameLayout
    private lateinit var chromeBar: LinearLayout
    /**
     * The one frame that screens swap into; it holds a single child at a time.
     */
    private lateinit var content: FrameLayout
    private lateinit var dockSlot: FrameLayout
    /**
     * The FrameLayout that buildTabBar returns (the bar plus its ink indicator), so hiding it
     * hides both.
     */
    private lateinit var tabBar: View
    private lateinit var toastLayer: FrameLayout // non-blocking toasts
    private lateinit var overlay: FrameLayout // the one blocking sheet host
    /**
     * Created only for the alerts tab, and null until buildTabBar runs.
     */
    private var notifBadge: TextView? = null

    // ---- Navigation --------------------------------------------------------
    var currentTab = "boards"
    /**
     * True once the API 33+ callback is registered; onBackPressed then returns without acting, so
     * one back press is never handled twice.
     */
    private var backDispatcherWired = false
    private var exitBannerView: View? = null
    /**
     * Incremented on each arm and each clear; a delayed clear only acts if the counter still holds
     * the value it captured.
     */
    private var exitArmGen = 0

    // ---- Lifecycle ---------------------------------------------------------
    override fun onResume() {
        super.onResume()
        // The poll and presence loops check this and skip their work while paused.
        appResumed = true

        // Re-check the booth's permission state on every return.
        boothPrimingRefresh?.invoke()

        // Only when signed in: reload membership, let the current screen refresh, and recount
        // unread alerts.
        if (me != null) { revalidateSession(); screenPollHook?.invoke(); refreshNotifBadge() }
    }
    /**
     * The loops keep rescheduling while paused; only their work is skipped until resume.
     */
    override fun onPause() { appResumed = false; super.onPause() }

    /** The socket and the network callback go with the screen; the poll and presence loops stop
     *  at their next tick. */
    override fun onDestroy() {
        // Closing the socket here ends its messages to this activity.
        ws?.disconnect()
        // Any exception from unregistering is swallowed so teardown still reaches super.onDestroy.
        try { netCallback?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) } } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * Order matters: Session, Img and K are initialised before anything reads them. handleIntent
     * runs before restoreSession, so a link is pending by the time afterLogin calls routePending.
     * buildRoot must precede showSplash, which writes into the content frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        Img.init(this)
        K.initFonts(this)
        handleIntent(intent)
        buildRoot()
        showSplash()
        registerConnectivity()
        restoreSession()
        registerBackDispatcher()
    }

    /**
     * Request 4103 is the screen-capture consent started by startScreenShare. Any other request
     * with an OK result and a uri goes to handlePickResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On consent the share service is started before the call receives the projection data; a
        // cancel or missing data only shows a toast.
        if (requestCode == 4103) {
            if (resultCode == RESULT_OK && data != null) {
                ShareService.start(this)
                boothCall?.startShare(data)
            } else toast("Screen share canceled")
            // Returning here keeps the capture result out of the picker path below.
            return
        }
        // Cancelled picks, and results without a uri, are ignored without a message.
        if (resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        handlePickResult(this, requestCode, uri)
    }

    /**
     * The consent result comes back through onActivityResult under code 4103.
     */
    fun startScreenShare() {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        startActivityForResult(mpm.createScreenCaptureIntent(), 4103)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read, and an empty result array counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            7001 -> if (granted) boothCall?.enableMic()
            7002 -> if (granted) boothCall?.setCamera(true)
                else toast("Camera is off · Android needs your permission to use it")
        }
        // Runs whatever the outcome, so the booth screen reflects a grant or a denial.
        boothPrimingRefresh?.invoke()
    }

    /**
     * A link arriving while the activity is alive is routed at once, rather than waiting for the
     * next afterLogin.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        routePending()
    }

    // ---- Intents (deep links: /join/<code>, /pin/<id>) ---------------------
    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        // Links on any other host leave the pending fields as they were.
        if (data.host != "links.example") return
        val seg = data.pathSegments
        // For example, path /join/abc sets pendingJoinCode to abc, while /join alone has one
        // segment and is ignored. Both fields can be set only by separate links.
        if (seg.size >= 2 && seg[0] == "join") pendingJoinCode = seg[1]
        if (seg.size >= 2 && seg[0] == "pin") pendingPinId = seg[1]
    }

    /**
     * The root stacks shell, then overlay, then toastLayer, so toasts draw over sheets and sheets
     * draw over every screen.
     */
    private fun buildRoot() {
        root = FrameLayout(this).apply { setBackground(boardGlowDrawable()) }
        val shell = col(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH, MATCH) }

        // Persistent chrome bar (logo or title bar + context action).
        chromeBar = row(this).apply {
            setPadding(dp(16f), dp(16f), dp(16f), dp(5f)); gravity = Gravity.CENTER_VERTICAL
        }
        shell.addView(chromeBar, LinearLayout.LayoutParams(MATCH, WRAP))

        // Content (swapped per screen).
        content = FrameLayout(this)
        // Height 0 with weight 1 gives content whatever space the chrome bar, dock and tab bar
        // leave.
        shell.addView(content, LinearLayout.LayoutParams(MATCH, 0, 1f))

        // Persistent booth dock (above the tab bar) + the tab bar.
        dockSlot = FrameLayout(this)
        shell.addView(dockSlot, LinearLayout.LayoutParams(MATCH, WRAP))
        tabBar = buildTabBar()
        shell.addView(tabBar, LinearLayout.LayoutParams(MATCH, WRAP))

        // The shell is added first so that the overlay and toast layers added next sit on top of
        // it.
        root.addView(shell)

        // One overlay host for every blocking sheet.
        overlay = FrameLayout(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH, MATCH) }
        root.addView(overlay)
        // Toasts ride above the sheet host.
        toastLayer = FrameLayout(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH, MATCH) }
        root.addView(toastLayer)
        setContentView(root)
        // Hidden until signed in (the splash/auth screens run chrome-free).
        tabBar.visibility = View.GONE
        chromeBar.visibility = View.GONE
    }

    // ---- Tabs --------------------------------------------------------------
    data class TabDef(val id: String, val label: String, val icon: Int)

    /**
     * The views selectTab recolours for each tab.
     */
    class TabViews(val icon: ImageView, val label: TextView)

    /**
     * Tab id to its clickable column; moveTabIndicator reads that column's left edge and width.
     */
    private var tabRoots = mutableMapOf<String, View>()
    private var tabs = mutableMapOf<String, TabViews>()
    private var tabIndicator: View? = null
    /**
     * False until the first placement, which is always an instant jump; only later moves animate.
     */
    private var tabIndicatorPlaced = false

    /**
     * Builds the five tab columns into a row, wraps the row with a sliding indicator, and fills
     * tabs and tabRoots for selectTab and moveTabIndicator.
     */
    private fun buildTabBar(): View {
        val bar = row(this).apply {
            setBackground(ColorDrawable(K.TAB_BG))
            setPadding(dp(14f), dp(10f), dp(14f), dp(20f))
        }
        // The bar sits in a FrameLayout so one red ink bar can slide
        // under the selected tab.
        val wrap = FrameLayout(this)
        wrap.addView(bar, FrameLayout.LayoutParams(MATCH, WRAP))
        val indicator = View(this).apply {
            tabIndicator = this
            setBackground(ColorDrawable(K.RED))
            layoutParams = FrameLayout.LayoutParams(dp(24f), dp(4f), Gravity.TOP or Gravity.START)
            visibility = View.INVISIBLE
        }
        wrap.addView(indicator)
        // Both maps are reset so that a rebuilt bar never keeps views from an earlier one.
        tabRoots = mutableMapOf()
        tabs = mutableMapOf()
        // List order is the left-to-right order on screen, and the ids are the values selectTab
        // switches on.
        val defs = listOf(
            TabDef("board", "Feed", R.drawable.press_nav_pin),
            TabDef("find", "Search", R.drawable.press_nav_search),
            TabDef("boards", "Home", R.drawable.press_nav_home),
            TabDef("messages", "Messages", R.drawable.press_nav_chat),
            TabDef("alerts", "Alerts", R.drawable.press_nav_bell),
        )
        for ((id, label, icon) in defs) {
            val t = col(this).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(0f), dp(4f), dp(0f), dp(0f))
            }
            val iv = ImageView(this).apply {
                setImageResource(icon); setColorFilter(K.TAB_OFF)
                layoutParams = LinearLayout.LayoutParams(dp(24f), dp(24f))
            }
            // clipChildren=false so the icon's selection pop and the badge aren't clipped.
            val ivWrap = FrameLayout(this).apply {
                clipChildren = false
                addView(iv)
                // Only the alerts tab carries the unread badge that refreshNotifBadge updates.
                if (id == "alerts") {
                    notifBadge = txt("", 8.5f, Color.WHITE, 800).apply {
                        background = pillBg(K.RED, K.RED, this@MainActivity); setPadding(dp(4f), dp(1f), dp(4f), dp(1f))
                        gravity = Gravity.CENTER
                        layoutParams = FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END)
                        visibility = View.GONE
                    }
                    addView(notifBadge)
                }
            }
            // Fixed-height icon row: selection never changes the bar's height.
            t.addView(FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP, dp(26f))
                addView(ivWrap)
            })
            val lbl = txt(label, 10.5f, K.TAB_OFF, 700).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(3f) }
            }
            t.addView(lbl)
            t.isClickable = true
            t.setOnClickListener { selectTab(id) }
            // Width 0 with equal weights gives each of the five tabs a fifth of the bar.
            bar.addView(t, LinearLayout.LayoutParams(0, WRAP, 1f))
            tabs[id] = TabViews(iv, lbl)
            tabRoots[id] = t
        }
        // Posted so that it runs after layout, when the tab widths are known.
        wrap.post { moveTabIndicator(currentTab, animate = false) }
        return wrap
    }

    /** Slide the ink bar under [id]'s tab. Until the tab is laid out it
        stays hidden; the posted first move places it without animation. */
    fun moveTabIndicator(id: String, animate: Boolean) {
        // Does nothing before buildTabBar has made the indicator, or for an unknown tab id.
        val ind = tabIndicator ?: return
        val t = tabRoots[id] ?: return
        if (t.width == 0) return // pre-measure — the wrap.post pass places it
        // Centres the 24dp bar under the tab. At 1x density, a tab at left 200 with width 144
        // gives 200 + 72 − 12 = 260 px.
        val target = t.left + t.width / 2f - dp(12f)
        ind.visibility = View.VISIBLE
        // The first placement jumps straight to the target even when an animation is asked for.
        if (animate && tabIndicatorPlaced) {
            ind.animate().translationX(target).setDuration(220)
                .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
                .start()
        } else ind.translationX = target
        tabIndicatorPlaced = true
    }

    /**
     * Resets navigation to a tab root. The back stack, the preserved views and the screen hooks
     * are all cleared before the new screen is built, so the screen's own setup installs fresh
     * hooks.
     */
    fun selectTab(id: String) {
        // The tab bar shows only while someone is signed in.
        setTabBarVisible(me != null)
        disarmExitBanner()
        currentTab = id
        backStack.clear()
        preservedStack.clear() // navigating away abandons any preserved screens
        screenWsHook = null
        screenPollHook = null
        screenPollIntervalMs = 120_000L
        for ((k, v) in tabs) {
            val on = k == id
            v.label.setTextColor(if (on) K.RED else K.TAB_OFF)
            v.icon.setColorFilter(if (on) Color.WHITE else K.TAB_OFF)
            v.icon.alpha = 1f
            // The selected icon gets a one-off pop.
            if (on) {
                v.icon.animate().scaleX(1.12f).scaleY(1.12f).setDuration(90).withEndAction {
                    v.icon.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
                }.start()
            }
        }
        moveTabIndicator(id, animate = true)
        // An id not listed here moves the highlight and indicator but leaves the content as it
        // was.
        when (id) {
            "alerts" -> setContent(notificationsScreen(this))
            "boards" -> setContent(boardsScreen(this))
            "messages" -> setContent(messagesScreen(this))
            "find" -> setContent(findScreen(this))
            "board" -> setContent(feedScreen(this))
        }
        // Any navigation off the booth screen re-renders the dock.
        currentScreenIsBooth = false; renderDock(); revalidateSession()
    }

    /**
     * Swaps the content without touching the back stack, so back from this screen still uses
     * whatever was pushed before.
     */
    fun setContent(v: View) {
        content.removeAllViews()
        content.addView(v, FrameLayout.LayoutParams(MATCH, MATCH))
        // Content fades in and rises 8dp over 180 ms.
        v.alpha = 0f; v.translationY = dp(8f).toFloat()
        v.animate().alpha(1f).translationY(0f).setDuration(180).start()
    }

    /**
     * An iconRes of 0 means the row has no icon.
     */
    data class MenuEntry(val iconRes: Int, val label: String, val fn: () -> Unit)

    // ---- Back stack ----------------------------------------------------------
    private val backStack = mutableListOf<() -> Unit>()
    // Views kept alive under a pushPreserving drill, restored on back.
    private val preservedStack = mutableListOf<View>()

    /**
     * How long the exit banner stays armed before it clears itself.
     */
    private val EXIT_ARM_MS = 2500L

    /**
     * Each push records a closure that rebuilds the screen underneath, and goBack pops and runs
     * it.
     */
    fun push(v: View, backTo: () -> Unit) {
        disarmExitBanner()
        // Earlier preserved views are dropped, since a plain push never restores them.
        preservedStack.clear()
        backStack.add(backTo)
        content.removeAllViews(); content.addView(v, FrameLayout.LayoutParams(MATCH, MATCH))
        v.alpha = 0f; v.translationY = dp(8f).toFloat()
        v.animate().alpha(1f).translationY(0f).setDuration(180).start()
    }

    /** Drill over the current view without destroying it: it is kept on
        the preserved stack so back from [v] can reveal it again. */
    fun pushPreserving(v: View, backTo: () -> Unit) {
        // Opening a drill counts as navigation, so a pending exit banner is cleared.
        disarmExitBanner()
        // Only the first child is kept, because content holds one screen at a time.
        val cur = content.getChildAt(0)
        content.removeAllViews()
        // An empty content frame leaves nothing to preserve.
        if (cur != null) preservedStack.add(cur)
        // The back closure is also recorded, so a back press sees a non-empty stack and goes
        // through goBack.
        backStack.add(backTo)
        content.addView(v, FrameLayout.LayoutParams(MATCH, MATCH))
        // No entrance animation: the preserved view comes back as it was.
    }

    /** Put the top preserved view back. Returns false when nothing is
        preserved. */
    fun restorePreserved(): Boolean {
        // Pops the newest preserved view, last in first out.
        val prev = preservedStack.removeLastOrNull() ?: return false
        content.removeAllViews()
        // Clears any state left by an entrance animation that was cut short, so the view shows
        // fully.
        prev.alpha = 1f; prev.translationY = 0f
        content.addView(prev, FrameLayout.LayoutParams(MATCH, MATCH))
        return true
    }

    /**
     * With nothing preserved, falls back to rebuilding the current tab root.
     */
    fun preservedBack() { if (!restorePreserved()) selectTab(currentTab) }

    /**
     * Pops the newest back closure and runs it; with an empty stack, rebuilds the current tab root
     * through selectTab.
     */
    fun goBack() {
        val b = backStack.removeLastOrNull()
        if (b != null) {
            b()
            // The closure may have rebuilt a screen, so the dock is redrawn and membership
            // rechecked, as selectTab does.
            currentScreenIsBooth = false; renderDock(); revalidateSession()
        } else selectTab(currentTab)
    }

    // ---- Android back (hardware/gesture) -------------------------------------
    fun handleBack() {
        // Order: an open sheet closes first, then pushed screens pop, then a tab root returns to
        // Home, and Home arms the exit.
        if (overlay.childCount > 0) { dismissOverlay(); return }
        if (backStack.isNotEmpty()) { goBack(); return }
        // A visible chrome bar means a signed-in screen; while it is hidden (splash, auth) back
        // finishes at once.
        if (chromeBar.visibility == View.VISIBLE) {
            if (currentTab != "boards") selectTab("boards") else armOrExit()
            return
        }
        finish()
    }

    /**
     * The root exit gate: the first back shows a banner, a second back
     * while it is up exits. The banner clears itself after [EXIT_ARM_MS].
     */
    private fun armOrExit() {
        // A second back while the banner is still up exits.
        if (exitBannerView != null) { clearExitBanner(); finish(); return }
        // This generation is captured for the timeout below.
        val gen = ++exitArmGen
        val card = buildExitBanner()
        exitBannerView = card
        toastLayer.addView(card)
        card.alpha = 0f; card.translationY = dp(8f).toFloat()
        card.animate().alpha(1f).translationY(0f).setDuration(160).start()
        // For example, arming sets the generation to 5; a clear in between raises it to 6, so this
        // timeout sees 6 ≠ 5 and leaves the newer state alone.
        mainHandler.postDelayed({
            if (exitArmGen == gen) clearExitBanner()
        }, EXIT_ARM_MS)
    }

    /** Remove the arm banner and bump the generation so a pending
        timeout does nothing. */
    private fun clearExitBanner() {
        // Bumping first also voids the timeout of the banner being removed.
        exitArmGen++
        exitBannerView?.let { toastLayer.removeView(it) }
        exitBannerView = null
    }

    /** Drop the exit banner when the user navigates or opens a sheet. */
    fun disarmExitBanner() { clearExitBanner() }

    private fun buildExitBanner(): View {
        val card = row(this).apply {
            background = pillBg(Color.WHITE, K.INK, this@MainActivity)
            setPadding(dp(13f), dp(11f), dp(13f), dp(11f))
            gravity = Gravity.CENTER_VERTICAL
        }
        card.addView(ImageView(this).apply {
            Img.asset(this@MainActivity, "art/k_dot_original.png")?.let { setImageBitmap(it) }
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(dp(26f), dp(26f)).apply { marginEnd = dp(10f) }
        })
        card.addView(txt("One more back and you are out.", 13f, K.INK, 700))
        card.layoutParams = FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM).apply {
            bottomMargin = dp(96f); marginStart = dp(16f); marginEnd = dp(16f)
        }
        return card
    }

    /* API 33+: register on OnBackInvokedDispatcher so system back runs
       handleBack; onBackPressed then stays out of the way. */
    private fun registerBackDispatcher() {
        // Below API 33 only onBackPressed handles back.
        if (Build.VERSION.SDK_INT < 33) return
        try {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { handleBack() }
            // Set only when registration succeeded, so a failed registration leaves onBackPressed
            // active.
            backDispatcherWired = true
        } catch (e: Exception) {
            // Falls back to onBackPressed.
        }
    }

    override fun onBackPressed() {
        // The dispatcher callback already ran handleBack for this press.
        if (backDispatcherWired) return
        handleBack()
    }

    // ---- Per-screen renderer hooks ------------------------------------------
    var screenWsHook: ((JSONObject) -> Unit)? = null
    /**
     * The current screen's refresh closure. It is called by the poll loop, onResume, pin actions
     * and queue flushes, and is null when the screen has none.
     */
    var screenPollHook: (() -> Unit)? = null
    /* Poll cadence (ms) for the screen hook while the socket is up; the
       poll loop never runs it more often than every two minutes then.
       Resets to the default on every navigation. */
    var screenPollIntervalMs = 120_000L
    /**
     * Wall-clock ms of the last time the poll loop ran the hook; it starts at 0, so the first
     * eligible tick runs it.
     */
    private var lastHookAt = 0L
    var appResumed = true

    /**
     * chromeTabs, hideChromeBars and chromeSub all call this, so a screen must set its hooks after
     * it picks its chrome or they are wiped.
     */
    fun clearScreenHooks() {
        screenWsHook = null
        screenPollHook = null
        screenPollIntervalMs = 120_000L
    }

    // ---- Single chrome bar ----------------------------------------------------
    fun chromeTabs() {
        // Rebuilds the bar from scratch each time, so the hub name and the avatar reflect current
        // state.
        clearScreenHooks()
        chromeBar.visibility = View.VISIBLE; tabBar.visibility = View.VISIBLE
        chromeBar.removeAllViews()
        chromeBar.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(txt("corkly", 20f, K.INK, 800).apply { letterSpacing = -0.02f })
            addView(txt(".", 20f, K.RED, 800))
        })
        val pill = row(this).apply {
            background = pillBg(Color.WHITE, K.INK, this@MainActivity)
            setPadding(dp(12f), dp(9f), dp(12f), dp(9f))
            layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = dp(8f); marginEnd = dp(8f) }
        }
        // Shows the selected hub's name, or Home when none is selected.
        pill.addView(txt(board?.name ?: "Home", 13.5f, K.INK, 700).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, WRAP, 1f))
        pill.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_chevron_down); setColorFilter(K.INK)
            layoutParams = LinearLayout.LayoutParams(dp(15f), dp(15f)).apply { marginStart = dp(8f) }
        })
        pill.isClickable = true
        pill.setOnClickListener { selectTab("boards") }  // Home is the board switcher
        chromeBar.addView(pill)
        // Trailing avatar → self-profile.
        val slot = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(36f), dp(36f))
        }
        // Kept so refreshTopAvatar can redraw into this slot later.
        topAvatarSlot = slot
        fillTopAvatar()
        chromeBar.addView(slot)
    }

    /** The chrome bar's avatar; tapping it opens the user's own profile. */
    private var topAvatarSlot: FrameLayout? = null

    /**
     * Redraws into the slot that chromeTabs created; it does nothing until chromeTabs has run
     * once.
     */
    private fun fillTopAvatar() {
        val slot = topAvatarSlot ?: return
        slot.removeAllViews()
        val av = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(dp(36f), dp(36f))
        }
        // With an avatar URL the shared avatar view is used; otherwise an initial is drawn on a
        // red disc.
        if (me?.avatarUrl != null) {
            av.addView(avatar(me, 36f))
        } else {
            av.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(K.RED)
            }
            // First character of the display name, uppercased, or 'K' when there is no name.
            av.addView(txt((me?.displayName?.firstOrNull()?.uppercaseChar() ?: 'K').toString(), 15f, Color.WHITE, 800).apply {
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(dp(36f), dp(36f))
            })
        }
        av.isClickable = true
        av.setOnClickListener {
            // With no signed-in user the profile gets an empty id.
            push(profileScreen(this, me?.id ?: "")) { selectTab(currentTab) }
        }
        slot.addView(av)
    }

    /** Re-fill the avatar from current values (call after an avatar/name
        change that isn't followed by a navigation). */
    fun refreshTopAvatar() = fillTopAvatar()

    /* No-chrome / no-tabbar screens. */
    fun hideChromeBars() {
        // Clears the hooks like the other chrome setters, then hides both bars.
        clearScreenHooks(); chromeBar.visibility = View.GONE; tabBar.visibility = View.GONE
    }

    /* In-app sub-screen: back row + title; the tab bar shows when signed in. */
    fun chromeSub(title: String, onBack: (() -> Unit)? = null) {
        clearScreenHooks()
        // The tab bar is only shown here, never hidden.
        chromeBar.visibility = View.VISIBLE; if (me != null) tabBar.visibility = View.VISIBLE
        chromeBar.removeAllViews()
        chromeBar.addView(iconBtn(R.drawable.ic_chevron_right).apply {
            rotation = 180f
            // A given onBack replaces goBack; without one the back stack is popped.
            setOnClickListener { onBack?.invoke() ?: goBack() }
        })
        chromeBar.addView(txt(title.uppercase(), 19f, K.INK, 800).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = dp(11f) }
        })
    }

    /**
     * Unlike hideChromeBars, leaves the screen hooks in place.
     */
    fun chromeHide() { chromeBar.visibility = View.GONE; tabBar.visibility = View.GONE }

    /**
     * The initialisation check lets this run before buildRoot has created the bar.
     */
    fun setTabBarVisible(v: Boolean) { if (::tabBar.isInitialized) tabBar.visibility = if (v) View.VISIBLE else View.GONE }
    fun hideTabBarForForm() { setTabBarVisible(false) }

    fun chromeAction(view: View) { chromeBar.addView(view) }

    // ---- Small utilities ----------------------------------------------------
    fun toast(msg: String, soundAsset: String? = null) {
        // Every toast in the app flows through here; an optional sound
        // plays with it.
        val t = row(this).apply {
            background = pillBg(Color.WHITE, K.INK, this@MainActivity)
            setPadding(dp(13f), dp(11f), dp(13f), dp(11f))
            addView(txt(msg, 12.5f, K.INK, 650))
            layoutParams = FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP).apply { topMargin = dp(102f); marginStart = dp(16f); marginEnd = dp(16f) }
        }
        // Starts 8dp above its place and transparent, then slides down as it fades in.
        t.alpha = 0f; t.translationY = -dp(8f).toFloat()
        toastLayer.addView(t)
        t.animate().alpha(1f).translationY(0f).setDuration(180).start()
        if (soundAsset != null) K.sound(this, soundAsset)
        // Each toast removes itself after 2.6 s plus a 200 ms fade. Toasts use the same position,
        // so ones shown close together overlap.
        mainHandler.postDelayed({
            t.animate().alpha(0f).setDuration(200).withEndAction { toastLayer.removeView(t) }.start()
        }, 2600)
    }

    /**
     * Removes every open sheet at once, not just the top one.
     */
    fun dismissOverlay() { overlay.removeAllViews() }

    /** The raw overlay host, for overlays that aren't built with [sheet]. */
    fun overlayHost(): FrameLayout = overlay

    /**
     * The shared sheet: dim + a content card slid up from the bottom +
     * grab bar. Returns a dismiss closure.
     */
    fun sheet(contentView: View, dismissOnDim: Boolean = true): () -> Unit {
        // Opening a sheet clears a pending exit banner.
        disarmExitBanner()
        val wrap = FrameLayout(this)
        val dim = View(this).apply {
            background = ColorDrawable(K.DIM)
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
        }
        wrap.addView(dim)
        val sheetCol = col(this).apply {
            // White fill under a 3dp ink top edge.
            background = object : Drawable() {
                private val p = Paint(Paint.ANTI_ALIAS_FLAG)
                override fun draw(c: Canvas) {
                    val b = bounds
                    p.color = Color.WHITE; c.drawRect(b, p)
                    p.color = K.INK
                    c.drawRect(RectF(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.top + dp(3f).toFloat()), p)
                }
                override fun setAlpha(a: Int) {}
                override fun setColorFilter(cf: ColorFilter?) {}
                override fun getOpacity() = PixelFormat.OPAQUE
            }
            setPadding(dp(18f), dp(12f), dp(18f), dp(26f))
        }
        val grab = View(this).apply {
            background = ColorDrawable(K.INK)
            layoutParams = LinearLayout.LayoutParams(dp(40f), dp(4f)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(13f) }
        }
        sheetCol.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(grab)
        })
        sheetCol.addView(contentView)
        sheetCol.layoutParams = FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM)
        // The card starts 40dp low and transparent, then slides up over 200 ms.
        sheetCol.translationY = dp(40f).toFloat(); sheetCol.alpha = 0f
        wrap.addView(sheetCol)
        overlay.addView(wrap)
        sheetCol.animate().translationY(0f).alpha(1f).setDuration(200).start()
        // The membership check means a second call, or a call after dismissOverlay, does nothing.
        val closer = { if (overlay.indexOfChild(wrap) >= 0) overlay.removeView(wrap); Unit }
        // With dismissOnDim false, only the returned closure, a back press or dismissOverlay
        // closes it.
        if (dismissOnDim) dim.setOnClickListener { closer() }
        return closer
    }

    /** A menu = the shared sheet wearing label+action rows. */
    fun menuSheet(title: String?, items: List<Pair<String, () -> Unit>>, danger: Set<String> = emptySet()) =
        menuSheetIcons(title, items.map { MenuEntry(0, it.first, it.second) }, danger, 13f)

    /** Menu rows with optional icons; labels in [danger] draw red. */
    fun menuSheetIcons(title: String?, items: List<MenuEntry>,
                       danger: Set<String> = emptySet(), titleSize: Float = 17f) {
        val col = col(this)
        // Titles of 15sp or less draw muted at weight 700 and larger ones ink at 800, so
        // menuSheet's 13sp titles come out muted.
        if (title != null) col.addView(txt(title, titleSize, if (titleSize <= 15f) K.MUT else K.INK,
            if (titleSize <= 15f) 700 else 800).apply { layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(8f) } })
        // Filled in once sheet returns; a row can't be tapped before the sheet is shown, so the
        // ref is set by then.
        var dismissRef: (() -> Unit)? = null
        for (item in items) {
            val r = row(this).apply {
                setPadding(dp(2f), dp(13f), dp(2f), dp(13f))
                if (item.iconRes != 0) addView(ImageView(this@MainActivity).apply {
                    setImageResource(item.iconRes)
                    setColorFilter(if (item.label in danger) K.RED else K.INK)
                    layoutParams = LinearLayout.LayoutParams(dp(20f), dp(20f)).apply { marginEnd = dp(12f) }
                })
                addView(txt(item.label, 15f, if (item.label in danger) K.RED else K.INK, 600))
                isClickable = true
                // Closes this sheet before running the action, so an action that opens another
                // sheet doesn't have it closed straight away.
                setOnClickListener { dismissRef?.invoke(); item.fn() }
            }
            col.addView(r)
            col.addView(View(this).apply { background = ColorDrawable(K.HAIRLINE); layoutParams = LinearLayout.LayoutParams(MATCH, dp(1f)) })
        }
        dismissRef = sheet(col)
    }

    fun copyText(label: String, text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
        toast("Copied")
    }

    fun shareText(text: String) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
        }, "Share"))
    }

    /* ======================================================================
       INTRO FLOW — cold start only

       The splash holds the screen for INTRO_HOLD_MS. Work that finishes
       while it is up waits in `afterIntro` until the hold has passed.
    ====================================================================== */

    private fun afterIntro(action: () -> Unit) {
        // Remaining hold. For example, with the splash at 1000 ms and now at 2000 ms, the wait is
        // 2250 − 1000 = 1250 ms; past the hold the result is ≤ 0 and the action runs now.
        val wait = if (splashAtMs == 0L) 0L else INTRO_HOLD_MS - (SystemClock.uptimeMillis() - splashAtMs)
        if (wait <= 0L) {
            // An activity destroyed during the wait never runs the action.
            if (!isDestroyed) action()
            return
        }
        mainHandler.postDelayed({
            if (!isDestroyed) action()
        }, wait)
    }

    private fun showSplash() {
        // Starts the hold that afterIntro measures from.
        splashAtMs = SystemClock.uptimeMillis()
        chromeHide()
        val v = splashScreen(this)
        content.removeAllViews()
        content.addView(v, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    private fun restoreSession() {
        // With no stored token, auth shows once the hold has passed.
        if (Session.token.isEmpty()) {
            // The me check keeps auth from replacing a session that signed in during the hold.
            afterIntro { if (me == null) showAuth(this, null) }
            return
        }
        Api.request("GET", "/me", null) { res, err ->
            if (err == null && res != null) {
                me = User(res.o("user"))
                // Session.userId is set before the hold, and afterLogin waits out the hold.
                Session.userId = me!!.id
                afterIntro { afterLogin() }
            } else {
                // Only a refused session (401) is cleared. With no connection or a server error the
                // stored session stays for the next start, and auth shows meanwhile.
                if (err?.status == 401) Session.clear()
                afterIntro { showAuth(this, null) }
            }
        }
    }

    fun afterLogin() {
        // Everything below waits for hubs and squads, or for their failure, since loadBoards
        // always calls back.
        loadBoards {
            chromeTabs()
            tabBar.visibility = View.VISIBLE
            // The pending link fields are read and cleared here synchronously; the invite sheet or
            // pin screen appears only once its request returns.
            routePending()
            if (inviteErrorLanding) {
                inviteErrorLanding = false
                push(inviteBadScreen(this)) { selectTab("boards") }
            } else if (pendingJoinCode == null && pendingPinId == null) {
                // An account with no hubs lands on the entry chooser instead of Home.
                if (boards.isEmpty()) setContent(entryChooserScreen(this))
                else selectTab("boards")
            }
            // Socket, poll loop and presence loop start after the first screen, and the loop
            // guards mean repeat logins start no second loop.
            connectWs()
            startPolling()
            startHeartbeat()
            // Queued requests go out now; the flush result goes to AfterLoginToastSent, then the
            // screen refreshes.
            Api.flushQueue { AfterLoginToastSent(this).invoke(it); screenPollHook?.invoke() }
        }
    }

    fun loadBoards(done: () -> Unit) {
        Api.request("GET", "/boards", null) { res, err ->
            // With no connection or a failed request the hubs known so far stay.
            if (err != null) { done(); return@request }
            // A response with no boards array gives an empty list, so boards becomes empty.
            val arr = res?.a("boards")?.objs() ?: emptyList()
            boards = arr.map { Board(it) }
            val saved = Session.boardId
            // For example, saved id b2 with boards [b1, b2] selects b2; if b2 is gone it selects
            // b1; with no boards it selects null and Session.boardId keeps its old value.
            board = boards.firstOrNull { it.id == saved } ?: boards.firstOrNull()
            board?.let { Session.boardId = it.id }
            Api.request("GET", "/squads", null) { squadRes, squadErr ->
                // Likewise the squads known so far stay when their request fails.
                if (squadErr == null) squads = squadRes?.a("squads")?.objs()?.map { Squad(it) } ?: emptyList()
                done()
            }
        }
    }

    /** Membership fingerprint: board ids | squad ids. */
    fun sessionSig(): String =
        boards.joinToString(",") { it.id } + "|" + squads.joinToString(",") { it.id }

    /** Reload boards and squads; re-render the current tab when membership
        changed and nothing is pushed or open over it. */
    fun revalidateSession() {
        // Signed out, nothing is loaded.
        if (me == null) return
        val before = sessionSig()
        loadBoards {
            // For example, 'b1,b2|s1' before and 'b1|s1' after differ, so the tab rebuilds if
            // nothing is pushed and no sheet is open. A reorder alone also differs.
            if (sessionSig() != before && backStack.isEmpty() && overlay.childCount == 0) {
                selectTab(currentTab)
            }
        }
    }

    fun convergeSession() {
        // Schedules a single revalidateSession 1.4 s from now.
        mainHandler.postDelayed({ revalidateSession() }, 1400)
    }

    fun applySquadUpsert(s: Squad) {
        // Replaces by id and moves the updated squad to the end; a new id is simply appended.
        squads = squads.filter { it.id != s.id } + s
    }

    fun applySquadRemove(squadId: String) {
        // An id that isn't present leaves the list unchanged.
        squads = squads.filter { it.id != squadId }
    }

    fun applyBoardFields(
        b: Board, name: String, description: String, rules: String, iconColor: String,
        visibility: String? = null, game: String? = null, games: List<String>? = null,
        platforms: List<String>? = null, genre: String? = null, bannerUrl: String? = null
    ) {
        // Works on a parsed copy of the board's JSON, so the passed Board is left unchanged.
        val j = JSONObject(b.j.toString())
        j.put("name", name)
        j.put("description", description)
        j.put("rules", rules)
        j.put("icon_color", iconColor)
        if (visibility != null) j.put("visibility", visibility)
        // A games list takes precedence over game: game becomes its first entry, or an empty
        // string when the list is empty.
        if (games != null) {
            val arr = JSONArray()
            games.forEach { arr.put(it) }
            j.put("games", arr)
            j.put("game", games.firstOrNull() ?: "")
        } else if (game != null) {
            j.put("game", game)
        }
        if (platforms != null) {
            val arr = JSONArray()
            platforms.forEach { arr.put(it) }
            j.put("platforms", arr)
        }
        if (genre != null) j.put("genre", genre)
        if (bannerUrl != null) j.put("banner_url", bannerUrl)
        val nb = Board(j)
        // Swapped in by id, both in the list and in the selected board, so screens that read
        // either one see the edit.
        boards = boards.map { if (it.id == b.id) nb else it }
        if (board?.id == b.id) board = nb
    }

    fun applyBoardBanner(b: Board, url: String) {
        val j = JSONObject(b.j.toString())
        j.put("banner_url", url)
        val nb = Board(j)
        boards = boards.map { if (it.id == b.id) nb else it }
        if (board?.id == b.id) board = nb
    }

    /**
     * Persists the choice for the next start and reconnects the socket for the new hub before the
     * chrome shows its name and the feed opens.
     */
    fun switchBoard(b: Board) {
        board = b
        Session.boardId = b.id
        ws?.disconnect()
        connectWs()
        chromeTabs()
        selectTab("board")
    }

    private fun routePending() {
        val code = pendingJoinCode
        val pinId = pendingPinId
        // A join link takes precedence; a pin link pending at the same time stays for a later
        // call.
        if (code != null) {
            pendingJoinCode = null
            if (Session.token.isEmpty()) {
                showAuth(this, code)
                return
            }
            confirmInviteJoin(code)
            return
        }
        if (pinId != null) {
            pendingPinId = null
            if (Session.token.isEmpty()) {
                // Auth is given no pin id, and the link has already been cleared at this point.
                showAuth(this, null)
                return
            }
            openPinById(pinId)
        }
    }

    private fun confirmInviteJoin(code: String) {
        // The code is URL-encoded into the query; a failed preview still shows the sheet with
        // generic wording.
        Api.request("GET", "/invites/preview?code=" + URLEncoder.encode(code, "UTF-8"), null) { res, err ->
            var title = "Join this hub?"
            var line = "This link joins your account to a hub as a member."
            if (err == null && res != null) {
                // A global invite gets its own wording and never names a hub.
                if (res.b("global")) {
                    title = "Use this invite?"
                    line = "This is a general Corkly invite. It makes your account a member; you pick a hub after."
                } else {
                    val name = res.o("board").s("name")
                    if (name.isNotBlank()) title = "Join $name?"
                    val inviter = res.o("inviter").s("display_name")
                    val members = res.i("member_count")
                    // For example, with no members and no inviter the line is just 'You join as a
                    // member.'; with an inviter only it reads 'run by <name>. You join as a
                    // member.'
                    line = buildString {
                        if (members > 0) append(plural(members, "member"))
                        if (inviter.isNotBlank()) {
                            if (isNotEmpty()) append(" · ")
                            append("run by $inviter")
                        }
                        if (isEmpty()) append("You join as a member.")
                        else append(". You join as a member.")
                    }
                }
            }
            // The join request is sent only when the confirm button is tapped.
            confirmSheet(this, title, line, "Not now", "Join hub") { doInviteJoin(code) }
        }
    }

    internal fun doInviteJoin(code: String) {
        // The outcome is told apart as a bad invite, no connection, or any other server error.
        Api.request("POST", "/invites/join", JSONObject().put("code", code)) { res, err ->
            if (err != null) {
                if (isInviteError(err)) {
                    push(inviteBadScreen(this)) { selectTab("boards") }
                } else if (err.status == 0) {
                    toast("Couldn't reach Corkly · check your connection")
                    selectTab("board")
                } else {
                    toast(err.message ?: "That invite didn't work")
                    selectTab("board")
                }
            } else {
                // A missing board_id becomes empty, which matches no hub, so Home opens.
                val bid = res?.s("board_id") ?: ""
                loadBoards {
                    // The hub list is reloaded first, so the newly joined hub can be found and
                    // switched to.
                    boards.firstOrNull { it.id == bid }?.let { switchBoard(it) } ?: selectTab("boards")
                }
            }
        }
    }

    fun openPinById(pinId: String) {
        // The pin id is URL-encoded into the path; any failure shows the same toast.
        Api.request("GET", "/pins/" + URLEncoder.encode(pinId, "UTF-8"), null) { res, err ->
            if (err == null && res != null) {
                push(pinDetailScreen(this, Pin(res.o("pin")))) { selectTab(currentTab) }
            } else {
                toast("That pin is gone")
            }
        }
    }

    fun signOut() {
        // The logout goes out with the token; local state is cleared whatever the server says
        // (unless someone signed in again meanwhile).
        Api.request("POST", "/logout", null) { _, _ -> if (me == null) Session.clear() }
        ws?.disconnect()
        ws = null
        boothPin = null
        me = null
        backStack.clear()
        chromeHide()
        // With boothPin null, renderDock only empties the dock.
        renderDock()
        showAuth(this, null)
    }

    fun wsSend(o: JSONObject) {
        ws?.send(o)
    }

    private fun connectWs() {
        val b = board ?: return
        // Needs both a selected hub and a token. The old socket is closed before the new one
        // connects.
        if (Session.token.isEmpty()) return
        ws?.disconnect()
        ws = WsClient(this).also { it.connect(b.id) }
    }

    override fun onWsState(up: Boolean) {
        // online is true while the socket is up, or while the network callback hasn't reported a
        // loss.
        Api.online = up || !offline
    }

    override fun onWsMessage(msg: JSONObject) {
        // The screen hook sees every message first; the checks below act on the value of t.
        screenWsHook?.invoke(msg)
        if (msg.s("t") == "booth.pull") {
            // A pull started by this user never opens the sheet on their own device.
            if (msg.s("by") != me?.id) {
                showPullSheet(
                    this, msg.s("booth_id"), msg.s("squad_name"), msg.s("booth_title"),
                    msg.s("board_id"), msg.s("board_name"), msg.s("by"), msg.s("by_name")
                )
                refreshNotifBadge()
            }
        }
        // Roster updates go to boothRoster whatever screen is showing.
        if (msg.s("t") == "booth.roster") boothRoster(this, msg)
        if (msg.s("t") == "pin.created" || msg.s("t") == "comment" || msg.s("t") == "dm") {
            refreshNotifBadge()
        }
    }

    /* Every 5 s while resumed: run the screen hook when the socket is down
       or its interval has passed, and refresh the badge. */
    private fun startPolling() {
        // Later calls return here, so only one loop runs for the activity's life.
        if (pollRunning) return
        pollRunning = true
        val loop = object : Runnable {
            override fun run() {
                if (isDestroyed) return
                if (me != null && appResumed) {
                    val nowMs = System.currentTimeMillis()
                    // For example, with the socket up and a 30 s interval, max raises it to 120 s,
                    // so the hook runs every two minutes; with the socket down it runs on every 5
                    // s tick.
                    if (ws?.up != true || nowMs - lastHookAt >= maxOf(screenPollIntervalMs, 120_000L)) {
                        screenPollHook?.invoke()
                        lastHookAt = nowMs
                    }
                    refreshNotifBadge()
                }
                // Reschedules even when signed out or paused, so the loop lives until the activity
                // is destroyed.
                mainHandler.postDelayed(this, 5000)
            }
        }
        mainHandler.postDelayed(loop, 5000)
    }

    /* Presence ping every 45 s while resumed. */
    private fun startHeartbeat() {
        // One loop for the screen's life, however often afterLogin runs.
        if (heartbeatRunning) return
        // Set before the first tick so a repeat call can't schedule a second loop.
        heartbeatRunning = true
        val loop = object : Runnable {
            override fun run() {
                if (isDestroyed) return
                if (me != null && appResumed) {
                    // Sends the user's status, or online when it is null; the reply is ignored.
                    Api.request("POST", "/presence", JSONObject().put("status", me?.status ?: "online")) { _, _ -> }
                }
                mainHandler.postDelayed(this, 45_000)
            }
        }
        mainHandler.postDelayed(loop, 45_000)
    }

    fun refreshNotifBadge() {
        Api.request("GET", "/notifications", null) { res, _ ->
            val notifs = res?.a("notifications")?.objs() ?: emptyList()
            // The count uses every notification returned, whatever its type.
            val n = notifs.count { it.i("is_read") == 0 }
            unreadNotifs = n
            // A new unread message notification is fed to the screen hook
            // as if it came over the socket.
            val msgNotif = notifs.firstOrNull {
                (it.s("type") == "dm" || it.s("type") == "squad_message") && it.i("is_read") == 0
            }
            if (msgNotif != null) {
                val nid = msgNotif.s("id")
                // The first message notification seen only sets the baseline, so old unread
                // messages aren't replayed at start.
                if (lastMsgNotifId.isEmpty()) {
                    lastMsgNotifId = nid
                } else if (nid != lastMsgNotifId) {
                    lastMsgNotifId = nid
                    // Turned into socket event names: dm stays dm, and squad_message becomes
                    // squad.message carrying its squad_id.
                    val ev = JSONObject().put("t", if (msgNotif.s("type") != "dm") "squad.message" else "dm")
                    if (msgNotif.s("type") == "squad_message") {
                        ev.put("squad_id", msgNotif.o("data").s("squad_id"))
                    }
                    screenWsHook?.invoke(ev)
                }
            }
            notifBadge?.let {
                it.visibility = if (n > 0) View.VISIBLE else View.GONE
                // Counts above 99 show as 99.
                it.text = if (n > 99) "99" else n.toString()
            }
            // An unseen pull-in from the last two minutes opens the pull sheet.
            val pull = notifs.firstOrNull {
                // Session.lastPullNotifId stops one pull from reopening the sheet, and created_at
                // must be within 120 s of the device clock.
                it.s("type") == "squad_pullin" && it.i("is_read") == 0 &&
                    it.s("id") != Session.lastPullNotifId &&
                    System.currentTimeMillis() - it.l("created_at") < 120_000L
            }
            if (pull != null) {
                Session.lastPullNotifId = pull.s("id")
                val d = pull.o("data")
                // The hub name is blank when that hub isn't among the loaded boards.
                val bName = boards.firstOrNull { it.id == d.s("board_id") }?.name ?: ""
                showPullSheet(
                    this, d.s("booth_id"), d.s("squad_name"), "Room · " + d.s("squad_name"),
                    d.s("board_id"), bName, d.s("by"), d.s("by_name")
                )
            }
        }
    }

    private fun registerConnectivity() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            netCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val was = offline
                    offline = false
                    // Network callbacks run off the main thread, so toast and flush are posted to
                    // the main handler.
                    if (was && me != null) {
                        mainHandler.post {
                            toast("Back online")
                            // The screen refreshes once straight away and again after the queue
                            // flush completes.
                            Api.flushQueue { RegisterConnectivityToastSent(this@MainActivity).invoke(it); screenPollHook?.invoke() }
                            screenPollHook?.invoke()
                        }
                    }
                }

                override fun onLost(network: Network) {
                    offline = true
                }
            }
            // The surrounding try/catch lets startup go on if registration throws.
            cm.registerDefaultNetworkCallback(netCallback!!)
        } catch (e: Exception) {
        }
    }

    // ---- Booth dock -----------------------------------------------------------
    fun renderDock() {
        dockSlot.removeAllViews()
        val bp = boothPin ?: return
        // The booth screen shows its own controls, so the dock stays empty there.
        if (currentScreenIsBooth) return
        val dock = row(this)
        dock.background = machineCard(true)
        cardShadow(dock, 2)
        dock.setPadding(dp(13f), dp(10f), dp(10f), dp(10f))
        dock.layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply {
            marginStart = dp(10f); marginEnd = dp(10f); bottomMargin = dp(8f)
        }
        val liveDot = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(K.RED)
            }
            layoutParams = LinearLayout.LayoutParams(dp(8f), dp(8f)).apply { marginEnd = dp(8f) }
        }
        dock.addView(liveDot)
        val info = col(this)
        info.addView(ellipsizeOneLine(txt(bp.title.ifBlank { "Room" }, 13f, K.INK, 750)))
        // The elapsed time is read once when the dock is drawn and updates only on the next
        // renderDock.
        info.addView(txt("In the room · " + elapsedText(), 11f, K.MUT, 400))
        info.layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
        dock.addView(info)
        val leave = btn("Leave", "default", true)
        leave.setOnClickListener { leaveBooth(this) }
        dock.addView(leave)
        dock.isClickable = true
        // Tapping anywhere but Leave opens the room.
        dock.setOnClickListener { openBooth(this, bp) }
        dockSlot.addView(dock)
    }

    /** Time in the booth as m:ss. */
    fun elapsedText(): String {
        // A join time of 0 means none has been recorded.
        if (boothJoinedAt == 0L) return "0:00"
        val s = (System.currentTimeMillis() - boothJoinedAt) / 1000
        // For example, 125 s gives 2:05; minutes don't roll into hours, so 3700 s gives 61:40.
        return "${s / 60}:" + (s % 60).toString().padStart(2, '0')
    }

    // ---- Pin actions -----------------------------------------------------------
    fun actOpenPin(pin: Pin) {
        push(pinDetailScreen(this, pin)) { selectTab(currentTab) }
    }

    fun actOpenUser(userId: String) {
        // An empty id opens nothing.
        if (userId.isNotEmpty()) {
            push(profileScreen(this, userId)) { selectTab(currentTab) }
        }
    }

    fun actReact(pin: Pin) {
        // Sends one fixed emoji; on success the screen refreshes through its poll hook.
        Api.request("POST", "/pins/" + pin.id + "/reactions", JSONObject().put("emoji", "\u2764\ufe0f")) { _, err ->
            if (err != null) toast(err.message ?: "Couldn't react")
            else screenPollHook?.invoke()
        }
    }

    fun actVote(pin: Pin, idx: Int) {
        // The tick sound plays before the request, whether or not the vote succeeds.
        K.sound(this, "tick.wav")
        Api.request("POST", "/pins/" + pin.id + "/vote", JSONObject().put("option", idx)) { _, err ->
            if (err != null) toast(err.message ?: "Couldn't vote")
            else screenPollHook?.invoke()
        }
    }

    fun actReady(pin: Pin, state: String) {
        Api.request("POST", "/pins/" + pin.id + "/rsvp", JSONObject().put("state", state)) { _, err ->
            if (err != null) {
                toast(err.message ?: "Couldn't save that")
            } else {
                // Any state other than ready or maybe is reported as can't make it.
                toast(
                    when (state) {
                        "ready" -> "You're in"
                        "maybe" -> "Marked: maybe"
                        else -> "Marked: can't make it"
                    }
                )
                screenPollHook?.invoke()
            }
        }
    }

    fun actClaim(pin: Pin) {
        // On failure the server's message is shown, with No slot used only when it has none.
        Api.request("POST", "/pins/" + pin.id + "/claim", JSONObject()) { _, err ->
            if (err != null) {
                toast(err.message ?: "No slot")
            } else {
                toast("You have the slot")
                screenPollHook?.invoke()
            }
        }
    }

    fun actRelease(pin: Pin) {
        // A successful release shows no toast; the screen refresh is the only feedback.
        Api.request("POST", "/pins/" + pin.id + "/release", JSONObject()) { _, err ->
            if (err != null) toast(err.message ?: "Couldn't release")
            else screenPollHook?.invoke()
        }
    }

    fun actAcceptChallenge(pin: Pin) {
        // Challenges use their own route, keyed by the pin id.
        Api.request("POST", "/challenges/" + pin.id + "/accept", JSONObject()) { _, err ->
            if (err != null) {
                toast(err.message ?: "Couldn't accept")
            } else {
                toast("Challenge accepted · a room opened for the match")
                screenPollHook?.invoke()
            }
        }
    }

    fun actJoinBoothPin(pin: Pin) {
        push(boothLobbyScreen(this, pin)) { selectTab(currentTab) }
    }

    fun actOpenGatheringBooth(pin: Pin) {
        // An absent booth_id means the gathering's room hasn't opened yet.
        val boothId = pin.data.sn("booth_id")
        if (boothId == null) {
            toast("The room opens when the gathering starts")
            return
        }
        // The room is fetched as a pin by its booth id, and that pin opens the lobby.
        Api.request("GET", "/pins/" + boothId, null) { res, err ->
            if (err == null && res != null) {
                push(boothLobbyScreen(this, Pin(res.o("pin")))) { selectTab(currentTab) }
            } else {
                toast("That room isn't open")
            }
        }
    }

    fun openComposer(presetType: String? = null) {
        // A preset type opens the form directly as a pushed screen; without one, the picker sheet
        // opens.
        if (presetType != null) {
            push(composerFormScreen(this, presetType)) { selectTab(currentTab) }
        } else {
            composerSheet(this)
        }
    }
}
