/*
 * Sends a DELETE for this squad's id; SquadDisbandDone handles the reply.
 */
package com.mibevan.board

class SquadDisband(val squad: Squad, val activity: MainActivity) : () -> Unit { override fun invoke() { Api.request("DELETE", "/squads/" + squad.id, null, SquadDisbandDone(activity, squad)) } }
