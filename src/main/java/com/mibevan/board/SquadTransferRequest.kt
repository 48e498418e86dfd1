/*
 * Invoked from SquadTransferConfirm's sheet action; posts cand's id as user_id to the squad's
 * transfer path.
 */
package com.mibevan.board

import org.json.JSONObject

class SquadTransferRequest(val squad: Squad, val cand: User, val activity: MainActivity) : () -> Unit { override fun invoke() { Api.request("POST", "/squads/" + squad.id + "/transfer", JSONObject().put("user_id", cand.id), SquadTransferDone(activity)) } }
