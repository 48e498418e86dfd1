package com.mibevan.board

import android.view.View

/**
 * Click listener that forwards its captured values and the clicked view to addToSquad.
 */
class SquadAddPersonClick(private val enabled: Boolean, private val squad: Squad, private val user: User, private val alreadyInvited: Boolean, private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        addToSquad(enabled, squad, user, alreadyInvited, activity, v)
    }
}
