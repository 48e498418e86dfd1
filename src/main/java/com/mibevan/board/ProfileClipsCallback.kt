/*
 * The counter and list are shared refs, so each board reply adds to one list, and only the reply
 * that brings the count to zero adds views.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Collects this user's pins from each board response; once the last response is in,
// shows their newest clip (or an empty state when they have boards but no clips).
internal class ProfileClipsCallback(
    private val remaining: Ref.IntRef,
    private val mine: MutableList<Pin>,
    private val activity: MainActivity,
    private val pinsBox: LinearLayout,
    private val ctx: MainActivity,
    private val user: User
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (res != null) {
            // A failed reply adds nothing but still counts down; only pins whose author id matches
            // the user are kept.
            mine.addAll(res.a("pins").objs().map { Pin(it) }.filter { it.author?.id == user.id })
        }
        // With a starting count of 3, the third reply reaches 0 and renders; any later replies go
        // negative and render nothing.
        remaining.element--
        if (remaining.element == 0) {
            val clips = mine.filter { it.type == "clip" }
            val freshClip = clips.maxByOrNull { it.createdAt }
            // No empty state is shown when the activity has no boards.
            if (freshClip == null && activity.boards.isNotEmpty()) {
                pinsBox.addView(ctx.emptyStateKind("profile", "No clips yet.", "Clips from the room land here."))
            }
            if (freshClip != null) {
                pinsBox.addView(ctx.sectionTitle("RECENT CLIP").apply {
                    layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply {
                        topMargin = ctx.dp(18f); bottomMargin = ctx.dp(8f)
                    }
                })
                val th = ctx.clipThumb(118f, freshClip.title, freshClip.data.sn("duration"))
                th.isClickable = true
                th.setOnClickListener { activity.actOpenPin(freshClip) }
                pinsBox.addView(th)
            }
        }
    }
}
