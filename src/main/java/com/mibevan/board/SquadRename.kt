/*
 * Takes the new name as a string and PATCHes it onto this squad.
 */
package com.mibevan.board

import org.json.JSONObject

class SquadRename(val squad: Squad, val activity: MainActivity) : (String) -> Unit { override fun invoke(v: String) { Api.request("PATCH", "/squads/" + squad.id, JSONObject().put("name", v), SquadRenameDone(activity)) } }
