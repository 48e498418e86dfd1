/*
 * A no-argument callback whose invocation has no effect.
 */
package com.mibevan.board

object ConfirmYesAction : () -> Unit {
    override fun invoke() {
    }
}
