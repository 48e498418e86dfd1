/*
 * A load function that does nothing; onDone is never invoked.
 */
package com.mibevan.board

internal object LoadNoop : ((() -> Unit)?) -> Unit {
    override fun invoke(onDone: (() -> Unit)?) {}
}
