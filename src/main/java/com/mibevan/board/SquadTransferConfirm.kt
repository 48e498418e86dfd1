package com.mibevan.board

// The two optional sheet arguments keep their defaults; the confirm action goes last.
class SquadTransferConfirm(val activity: MainActivity, val squad: Squad, val cand: User) : () -> Unit { override fun invoke() { activity.confirmSheet("Give " + squad.name + " to " + cand.displayName + "?",
        "They own the squad from then on. You stay in it as a member.") {
        // The request is built inside the confirm lambda, so nothing is sent before confirming.
        SquadTransferRequest(squad, cand, activity).invoke() } } }
