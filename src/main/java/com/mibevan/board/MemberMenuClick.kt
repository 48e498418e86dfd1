package com.mibevan.board

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Forwards the captured board, JSON, flag and user to openMemberMenu on every click.
 */
internal class MemberMenuClick(private val board: Board, private val json: JSONObject, private val flag: Boolean, private val activity: MainActivity, private val user: User, private val ref: Ref.ObjectRef<*>) : View.OnClickListener {
    override fun onClick(view: View) { openMemberMenu(board, json, flag, activity, user, ref, view) }
}
