package com.mibevan.board

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class SquadInviteAcceptClick(
    val squad: Squad,
    val activity: MainActivity,
    val invitesBox: LinearLayout,
    val ctx: MainActivity,
    val onlineFp: Ref.ObjectRef<String>,
    val onlineStrip: LinearLayout,
    val listBox: LinearLayout,
    val upcomingBox: LinearLayout
) : View.OnClickListener {
    /**
     * Forwards the captured views, the shared onlineFp holder and the clicked view to
     * acceptSquadInvite.
     */
    override fun onClick(view: View) {
        acceptSquadInvite(squad, activity, invitesBox, ctx, onlineFp, onlineStrip, listBox, upcomingBox, view)
    }
}
