/*
 * Reruns the load function currently held in loadFn, passing no done callback.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref

internal class NoteSavedReload(private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>) : () -> Unit {
    override fun invoke() {
        loadFn.element.invoke(null)
    }
}
