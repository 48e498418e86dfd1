/*
 * A no-argument callback whose invocation has no effect.
 */
package com.mibevan.board

object ConfirmNoAction : () -> Unit {
    override fun invoke() {
    }
}
