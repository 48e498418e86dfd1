/*
 * Invokes whatever load function loadFn holds at call time, without a done callback.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref

internal class RoleAssignedReload(private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>) : () -> Unit {
    override fun invoke() {
        loadFn.element.invoke(null)
    }
}
