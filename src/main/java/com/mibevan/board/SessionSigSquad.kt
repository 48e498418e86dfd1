/*
 * Formats a squad as "id:name:memberCount", so the string changes when membership size changes.
 */
package com.mibevan.board

object SessionSigSquad : (Squad) -> CharSequence {
    override fun invoke(it: Squad) = "${it.id}:${it.name}:${it.members.size}"
}
