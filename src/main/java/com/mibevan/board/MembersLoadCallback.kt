package com.mibevan.board

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class MembersLoadCallback(
    private val onDone: (() -> Unit)?,
    private val box: LinearLayout,
    private val ctx: MainActivity,
    private val onlineCount: Ref.IntRef,
    private val onlineSlot: LinearLayout,
    private val membersFp: Ref.ObjectRef<String?>,
    private val allMembers: Ref.ObjectRef<List<JSONObject>>,
    private val searchBar: LinearLayout,
    private val searchF: EditText,
    private val b: Board,
    private val activity: MainActivity,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // onDone runs first, even on error, so the caller's completion step happens either way.
        onDone?.invoke()
        // Any error or missing response replaces the list with a one-line message, and the next
        // good load paints again.
        if (err != null || res == null) {
            membersFp.element = null
            box.removeAllViews()
            box.addView(ctx.txt("Members didn't load.", 12.5f, K.MUT, 400))
            return
        }
        val fetched = res.a("members").objs()
        // Prefer the server's count; otherwise count members online or in a room.
        val newOnline = if (res.has("online_count") && !res.isNull("online_count")) {
            res.i("online_count")
        } else {
            fetched.count { User(it).presence() == "online" || User(it).inRoom != null }
        }
        // The online label is rebuilt only when the count changes.
        if (newOnline != onlineCount.element) {
            onlineCount.element = newOnline
            onlineSlot.removeAllViews()
            onlineSlot.addView(ctx.txt("${onlineCount.element} online now", 12.5f, K.MUT, 600))
        }
        // Fingerprint, not size, so an edit to any row repaints.
        val fp = fetched.joinToString("|", transform = MemberFingerprint)
        // Repainting is skipped when nothing changed. An empty cache still paints, so the first
        // load always shows.
        if (fp == membersFp.element && allMembers.element.isNotEmpty()) return
        membersFp.element = fp
        allMembers.element = fetched
        (searchBar.getChildAt(1) as? EditText)?.hint = "Search ${plural(fetched.size, "member")}"
        membersScreenPaint(box, searchF, allMembers, ctx, b, activity, loadFn)
    }
}
