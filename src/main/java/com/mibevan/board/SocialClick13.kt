package com.mibevan.board

import android.view.View

/**
 * Click listener that forwards its captured values and the clicked view to onSocialClick13.
 */
class SocialClick13(private val enabled: Boolean, private val squad: Squad, private val user: User, private val flag: Boolean, private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        onSocialClick13(enabled, squad, user, flag, activity, v)
    }
}
