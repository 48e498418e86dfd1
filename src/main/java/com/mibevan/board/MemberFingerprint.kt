/*
 * Builds a colon-joined key from one member's row fields, so that two loads of the same member can
 * be compared by string equality.
 */
package com.mibevan.board

internal object MemberFingerprint : (org.json.JSONObject) -> CharSequence {
    // Joins the fields that mark a member row as changed.
    override fun invoke(mj: org.json.JSONObject): CharSequence {
        val u = User(mj)
        // Flags map to b and m or to empty, so each field keeps a fixed slot.
        return listOf(
            mj.s("id"), mj.s("role"), mj.s("role_id"),
            mj.s("role_name"), if (mj.i("banned") == 1) "b" else "",
            if (mj.b("muted")) "m" else "",
            mj.s("display_name"),
            u.presence(), u.presenceGame ?: "", u.inRoom ?: "",
            mj.s("note"), mj.a("tags").strings().joinToString(","), mj.s("game_status"),
        ).joinToString(":")
    }
}
