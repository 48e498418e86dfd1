package com.mibevan.board

import org.json.JSONObject

// Change signature of a thread row: id, last message time and body hash, unread count
internal object ThreadSignature : (JSONObject) -> CharSequence {
    override fun invoke(t: JSONObject): CharSequence {
        // A missing thread id gives an empty prefix, e.g. ":1200:<hash>:2".
        val last = o(t, "last"); return (sn(t, "thread") ?: "") + ":" + l(last, "created_at") + ":" + s(last, "body").hashCode() + ":" + i(t, "unread")
    }
}
