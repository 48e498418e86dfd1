/*
 * Reports revoking one session: an error toasts its message or a fallback, and success toasts and
 * reruns the session loader stored in the shared reference.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class RevokeSessionCallback(
    private val activity: MainActivity,
    private val loadSessionsRef: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(r: JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't revoke")
        else { activity.toast("Session revoked"); loadSessionsRef.element() }
    }
}
