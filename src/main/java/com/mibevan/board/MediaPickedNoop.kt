/*
 * A media-picked callback that ignores the url, name and size it receives.
 */
package com.mibevan.board

object MediaPickedNoop : (String, String, Long) -> Unit {
    override fun invoke(url: String, name: String, size: Long) {
    }
}
