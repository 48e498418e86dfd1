package com.mibevan.board

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class SquadInviteDeclineClick(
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
     * Same wiring as SquadInviteAcceptClick but calls declineSquadInvite; the shared onlineFp holder is passed
     * through.
     */
    override fun onClick(view: View) {
        declineSquadInvite(squad, activity, invitesBox, ctx, onlineFp, onlineStrip, listBox, upcomingBox, view)
    }
}
