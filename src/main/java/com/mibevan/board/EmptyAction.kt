package com.mibevan.board

// Does nothing; used as the Plus screen bar's action.
/**
 * Shared no-op for callers that need an action doing nothing.
 */
internal object EmptyAction : () -> Unit {
    /**
     * A single shared no-op instance that ignores every call.
     */
    override fun invoke() {}
}
