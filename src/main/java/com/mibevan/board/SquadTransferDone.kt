/*
 * Handles the ownership-transfer reply: an error becomes a toast; on success a toast, an upsert of
 * any non-empty returned squad, convergeSession and goBack.
 */
package com.mibevan.board

import org.json.JSONObject

class SquadTransferDone(val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit { override fun invoke(res: JSONObject?, e: ApiException?) { if (e != null) activity.toast(e.message ?: "Couldn't transfer") else { activity.toast("Ownership moved"); val ob = res?.o("squad"); if (ob != null && ob.length() > 0) Squad(ob).let { activity.applySquadUpsert(it) }; activity.convergeSession(); activity.goBack() } } }
