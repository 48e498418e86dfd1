/*
 * Handles the rename reply: an error becomes a toast; on success any non-empty returned squad is
 * upserted locally before converging and going back.
 */
package com.mibevan.board

import org.json.JSONObject

class SquadRenameDone(val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit { override fun invoke(res: JSONObject?, e: ApiException?) { if (e != null) activity.toast(e.message ?: "Couldn't rename") else { activity.toast("Squad renamed"); val ob = res?.o("squad"); if (ob != null && ob.length() > 0) Squad(ob).let { activity.applySquadUpsert(it) }; activity.convergeSession(); activity.goBack() } } }
