package com.mibevan.board

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Forwards the captured board, JSON, ban state, user and loader to openMemberMenu on every click.
 */
internal class MemberMenuClick(private val board: Board, private val json: JSONObject, private val banned: Boolean, private val activity: MainActivity, private val user: User, private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>) : View.OnClickListener {
    override fun onClick(view: View) { openMemberMenu(board, json, banned, activity, user, loadFn, view) }
}
