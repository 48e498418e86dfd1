package com.mibevan.board

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class SFeedKtExternalSyntheticLambda16(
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
     * Same wiring as listener 15 but calls onTileClick16; the shared onlineFp holder is passed
     * through.
     */
    override fun onClick(view: View) {
        onTileClick16(squad, activity, invitesBox, ctx, onlineFp, onlineStrip, listBox, upcomingBox, view)
    }
}
