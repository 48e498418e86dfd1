/*
 * Handles the reply to accepting a friend request: it toasts the error, or confirms the friendship
 * and reloads through loadAllRef.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Used by peopleScreen's paint.
class PeoplePaintAcceptResult(private val activity: MainActivity, private val user: User, private val loadAllRef: Ref.ObjectRef<() -> Unit>) : (JSONObject?, ApiException?) -> Unit {
    /**
     * loadAllRef.element is read when the reply arrives, not when this object is built.
     */
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) activity.toast(e.message ?: "Couldn't accept")
        else { activity.toast("You and ${user.displayName} are friends"); loadAllRef.element() }
    }
}
