package com.mibevan.board

import org.json.JSONObject

// Change signature of a thread row: id, last message time and body hash, unread count
internal object ThreadSignature : (JSONObject) -> CharSequence {
    override fun invoke(t: JSONObject): CharSequence {
        // A missing thread id gives an empty prefix, e.g. ":1200:<hash>:2".
        val last = t.o("last"); return (t.sn("thread") ?: "") + ":" + last.l("created_at") + ":" + last.s("body").hashCode() + ":" + t.i("unread")
    }
}
