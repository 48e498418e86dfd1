/*
 * Handles a friend request reply: it records the resulting state in the shared holder, repaints
 * the friend row and toasts that state.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class FriendRequestCallback(
    private val activity: MainActivity,
    private val friendState: Ref.ObjectRef<String?>,
    private val friendRow: LinearLayout,
    private val ctx: MainActivity,
    private val user: User
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        if (e != null) {
            activity.toast(e.message ?: "Couldn't send the request")
            return
        }
        // The state becomes "friends" when either of the two response checks says so, and "sent"
        // otherwise; a null response with no error gives "sent".
        friendState.element =
            if ((res != null && res.b("friends")) || res?.s("state") == "friends") "friends"
            else "sent"
        ProfileScreenHelpers.paintFriend(friendRow, friendState, ctx, user, activity)
        activity.toast(
            if (friendState.element == "friends") "You are friends now"
            else "Request sent"
        )
    }
}
