package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Home tab: squad invites, online now, your hubs, "Add a hub", hub tools, coming up. */
internal fun boardsScreen(activity: MainActivity): View {
    TODO("home")
}

/** Repaints the Home lanes (invites, online strip, hub list, coming up). */
internal fun boardsScreenPaintHomeLanes(
    invitesBox: LinearLayout,
    activity: MainActivity,
    ctx: MainActivity,
    onlineFp: Ref.ObjectRef<String>,
    onlineStrip: LinearLayout,
    listBox: LinearLayout,
    upcomingBox: LinearLayout,
) {
    TODO("home")
}

/** Accept on a squad-invite card. */
internal fun onTileClick15(
    squad: Squad,
    activity: MainActivity,
    invitesBox: LinearLayout,
    ctx: MainActivity,
    onlineFp: Ref.ObjectRef<String>,
    onlineStrip: LinearLayout,
    listBox: LinearLayout,
    upcomingBox: LinearLayout,
    view: View,
) {
    TODO("home")
}

/** Decline on a squad-invite card. */
internal fun onTileClick16(
    squad: Squad,
    activity: MainActivity,
    invitesBox: LinearLayout,
    ctx: MainActivity,
    onlineFp: Ref.ObjectRef<String>,
    onlineStrip: LinearLayout,
    listBox: LinearLayout,
    upcomingBox: LinearLayout,
    view: View,
) {
    TODO("home")
}

/** Search tab: hubs, people and pins. */
internal fun findScreen(activity: MainActivity): View {
    TODO("home")
}

/** One of your hubs; a tap switches to it. */
internal fun MainActivity.boardRow(b: Board): View {
    TODO("home")
}

/** A public hub row with Join / Ask (or JOINED). */
internal fun MainActivity.publicHubRow(
    j: JSONObject,
    joined: Boolean,
    onOpen: (JSONObject) -> Unit,
    onJoin: (JSONObject) -> Unit,
): View {
    TODO("home")
}

internal fun MainActivity.actOpenPublicHub(j: JSONObject) {
    TODO("home")
}

internal fun MainActivity.actJoinPublicHub(j: JSONObject) {
    TODO("home")
}

/** Read-only preview of a public hub with Join / Ask / Open. */
internal fun MainActivity.hubPreviewScreen(j: JSONObject): View {
    TODO("home")
}

/** Browse public hubs: search field, genre chips, list. */
internal fun MainActivity.browseHubsScreen(): View {
    TODO("home")
}

internal fun browseHubsScreenLoadBrowse(
    searchF: EditText,
    listBox: LinearLayout,
    ctx: MainActivity,
    chipFilter: Ref.ObjectRef<String?>,
    chipSlot: LinearLayout,
    loadBrowseRef: Ref.ObjectRef<(() -> Unit)?>,
    activity: MainActivity,
) {
    TODO("home")
}

/** Join with an invite code or link. */
internal fun MainActivity.joinCodeScreen(): View {
    TODO("home")
}

/** Sheet to ask to join a by-request hub. */
internal fun MainActivity.requestJoinSheet(j: JSONObject) {
    TODO("home")
}
