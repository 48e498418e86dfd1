package com.mibevan.board

/**
 * Shared no-op for callers that need an action doing nothing.
 */
private object EmptyAction : () -> Unit { override fun invoke() = Unit }
