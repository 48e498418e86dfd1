/*
 * Once boards have reloaded, runs the claim for the stored pin and then has the activity converge
 * its session.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref

// Used by openCalloutsScreen's claimFlow.
class CalloutsClaimDone(private val activity: MainActivity, private val pin: Pin, private val loadOpenRef: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    override fun invoke() {
        doClaim(pin, activity, loadOpenRef); activity.convergeSession()
    }
}
