/*
 * Shortens a member's display name to its first word.
 */
package com.mibevan.board

import org.json.JSONObject

object FirstNameFormatter : (JSONObject) -> CharSequence {
    override fun invoke(member: JSONObject): CharSequence {
        // For example, "Ana Lima" gives "Ana"; a name with no space is kept whole.
        return member.s("display_name").substringBefore(" ")
    }
}
