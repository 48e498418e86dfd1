/*
 * Handles a comments response by turning each comment into a CommentFingerprint key and joining
 * the keys with "|". It re-renders the comment box only when that joined key differs from the one
 * kept in commentsFp, and stores the new key first.
 */
package com.mibevan.board

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class CommentsLoadedHandler(
    private val commentsFp: Ref.ObjectRef<String?>,
    private val commentList: Ref.ObjectRef<List<JSONObject>?>,
    private val commentsBox: LinearLayout,
    private val pin: Ref.ObjectRef<Pin>,
    private val ctx: MainActivity,
    private val activity: MainActivity,
    private val input: Ref.ObjectRef<EditText>,
    private val refreshFn: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // A null response or one without comments gives an empty list, which still goes through
        // the comparison below.
        val comments = res?.a("comments")?.objs() ?: emptyList()
        val cfp = comments.joinToString("|", transform = CommentFingerprint)
        // Example: the first poll stores the joined key, and an identical later poll skips
        // renderComments.
        if (cfp != commentsFp.element) {
            commentsFp.element = cfp
            renderComments(commentList, commentsBox, pin, ctx, activity, input, refreshFn, comments)
        }
    }
}
