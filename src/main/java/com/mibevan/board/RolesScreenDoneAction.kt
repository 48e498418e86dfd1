package com.mibevan.board

// rolesScreen action that invokes the caller's done callback.
class RolesScreenDoneAction(private val done: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Just forwards; whatever done does is decided by the caller.
        done()
    }
}
