package com.mibevan.board

import org.json.JSONObject

object FirstNameFormatter : Function1<JSONObject, CharSequence> {
    override fun invoke(obj: JSONObject): CharSequence {
        val o = obj
        // Keeps the text before the first space; a name with no space is returned whole.
        return o.s("display_name").substringBefore(" ")
    }
}
