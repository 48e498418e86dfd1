/*
 * A reply handler, not a request: it toasts any error, or on success removes the squad locally.
 */
package com.mibevan.board

import org.json.JSONObject

/**
 * Success mirrors disbanding: convergeSession, then the board tab; res is never read, and a
 * message-less error gets fixed text.
 */
class SquadLeave(val activity: MainActivity, val squad: Squad) : (JSONObject?, ApiException?) -> Unit { override fun invoke(res: JSONObject?, e: ApiException?) { if (e != null) activity.toast(e.message ?: "Couldn't leave") else { activity.toast("Left the squad"); activity.applySquadRemove(squad.id); activity.convergeSession(); activity.selectTab("board") } } }
