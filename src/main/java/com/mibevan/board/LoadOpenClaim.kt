/*
 * Holds one pin and board so the claim flow can run later, passing the shared loadOpenRef along to
 * it.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref

// Used by openCalloutsScreen's loadOpen.
class LoadOpenClaim(private val pin: Pin, private val boardId: String, private val boardName: String, private val activity: MainActivity, private val loadOpenRef: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    override fun invoke() { claimFlow(activity, loadOpenRef, pin, boardId, boardName) }
}
