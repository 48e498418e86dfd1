/*
 * A shared refresh callback whose invoke does nothing and returns Unit.
 */
package com.mibevan.board

internal object PinDetailNoopRefresh : () -> Unit {
    override fun invoke() = Unit
}
