/*
 * Decodes one pin's JSON object into fields once, at construction. The nested author and
 * last_comment objects are read only when JSONObject.isNull finds them present and non-null.
 * Otherwise author and lastCommentAuthor are null and lastCommentAt is 0. The companion maps type
 * strings to labels and drawables.
 */
package com.mibevan.board

import org.json.JSONArray
import org.json.JSONObject

/** A pin on the board, decoded from its JSON. */
class Pin(val j: JSONObject) {
    val id: String = j.s("id"); val boardId: String = j.s("board_id")
    val type: String = j.s("type"); val title: String = j.s("title")
    val body: String = j.s("body"); val data: JSONObject = j.o("data")
    val ownerPinned: Boolean = j.b("owner_pinned"); val status: String = j.s("status", "active")
    val createdAt: Long = j.l("created_at")
    val author: User? = if (j.isNull("author")) null else User(j.o("author"))
    val commentCount: Int = j.i("comment_count")
    val lastCommentAuthor: String? = if (j.isNull("last_comment")) null
        else j.o("last_comment").sn("author_name")
    val lastCommentAt: Long = if (j.isNull("last_comment")) 0L else j.o("last_comment").l("at")
    val reactions: JSONArray = j.a("reactions")

    /**
     * Returns the count stored on the entry whose emoji matches, plus whether myId is in that
     * entry's users. With several matching entries the last one wins, and with none the result is
     * (0, false). For example, a matching entry with count 3 and users [a, b], and myId b, gives
     * (3, true).
     */
    fun myReactionCount(myId: String, emoji: String): Pair<Int, Boolean> {
        var count = 0; var mine = false
        reactions.objs().forEach { r ->
            if (r.s("emoji") == emoji) {
                count = r.i("count")
                val users = r.a("users"); for (x in 0 until users.length()) if (users.optString(x) == myId) mine = true
            }
        }
        return count to mine
    }

    companion object {
        val NAMES = mapOf("post" to "POST", "clip" to "CLIP", "poll" to "POLL", "thread" to "THREAD",
            "gathering" to "GATHERING", "booth" to "ROOM", "lfg" to "CALLOUT", "challenge" to "CHALLENGE",
            "gamenight" to "GAME NIGHT", "recap" to "RECAP")
        val ICONS = mapOf("post" to R.drawable.pin_post, "clip" to R.drawable.pin_clip, "poll" to R.drawable.pin_poll,
            "thread" to R.drawable.pin_thread, "gathering" to R.drawable.pin_gathering, "booth" to R.drawable.pin_booth,
            "lfg" to R.drawable.pin_lfg, "challenge" to R.drawable.pin_challenge, "gamenight" to R.drawable.pin_gamenight,
            "recap" to R.drawable.pin_recap)
        /**
         * True only for post, poll and thread.
         */
        fun isPaper(type: String) = type == "post" || type == "poll" || type == "thread"
    }
}
