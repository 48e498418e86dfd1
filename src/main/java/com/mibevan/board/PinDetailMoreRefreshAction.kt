/*
 * Runs whatever function the refresh holder contains when invoked, so it picks up later
 * reassignments.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref

internal class PinDetailMoreRefreshAction(private val refreshFn: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    override fun invoke() = refreshFn.element()
}
