/*
 * Wraps a callback and forwards each invoke to it, returning its result.
 */
package com.mibevan.board

internal class PinMenuAfterChange(private val afterChange: () -> Unit) : () -> Unit {
    override fun invoke() = afterChange()
}
