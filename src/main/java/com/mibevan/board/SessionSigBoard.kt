/*
 * Formats a board as "id:name"; id 7 with name Home gives "7:Home".
 */
package com.mibevan.board

object SessionSigBoard : (Board) -> CharSequence {
    override fun invoke(it: Board) = "${it.id}:${it.name}"
}
