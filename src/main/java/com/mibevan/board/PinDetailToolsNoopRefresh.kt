/*
 * A stateless callback whose invoke does nothing and returns Unit.
 */
package com.mibevan.board

internal object PinDetailToolsNoopRefresh : () -> Unit {
    override fun invoke() = Unit
}
