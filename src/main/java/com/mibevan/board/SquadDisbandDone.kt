/*
 * Handles the disband reply: it shows an error as a toast, or on success updates local state.
 */
package com.mibevan.board

import org.json.JSONObject

/**
 * On success the squad is removed locally, the session converged, then the board tab selected; res
 * is never read.
 */
class SquadDisbandDone(val activity: MainActivity, val squad: Squad) : (JSONObject?, ApiException?) -> Unit { override fun invoke(res: JSONObject?, e: ApiException?) { if (e != null) activity.toast(e.message ?: "Couldn't disband") else { activity.toast("Squad disbanded"); activity.applySquadRemove(squad.id); activity.convergeSession(); activity.selectTab("board") } } }
