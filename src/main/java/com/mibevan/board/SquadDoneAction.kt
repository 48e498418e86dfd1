/*
 * Wraps a no-argument callback so that invoking this action simply runs it.
 */
package com.mibevan.board

class SquadDoneAction(val done: () -> Unit) : () -> Unit { override fun invoke() { done() } }
