/*
 * Toasts how many queued pins were sent, using "pin" for one; nothing when zero.
 */
package com.mibevan.board

class RegisterConnectivityToastSent(private val activity: MainActivity) : (Int) -> Unit {
    override operator fun invoke(sent: Int) {
        if (sent > 0) activity.toast("Sent $sent queued pin${if (sent == 1) "" else "s"}")
    }
}
