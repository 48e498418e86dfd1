/*
 * Renders an item as its name, followed by " | " and the url when present.
 */
package com.mibevan.board

import org.json.JSONObject

object ItemsTextMapper : (JSONObject) -> CharSequence {
    override fun invoke(item: JSONObject): CharSequence {
        val url = item.sn("url")
        val name = item.s("name")
        return if (url != null) name + " | " + url else name
    }
}
