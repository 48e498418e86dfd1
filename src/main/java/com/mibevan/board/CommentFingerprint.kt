/*
 * Builds a per-comment change key from id, body hash and serialized length.
 */
package com.mibevan.board

import org.json.JSONObject

object CommentFingerprint : (JSONObject) -> CharSequence {
    override fun invoke(comment: JSONObject): CharSequence {
        return comment.s("id") + ":" + comment.s("body").hashCode() + ":" + comment.toString().length
    }
}
