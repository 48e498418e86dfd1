/*
 * Loads a board's members and offers them in a menu so the leaving user can pick who takes over
 * the hub. A failed or null reply shows a toast and stops. Otherwise every member except the
 * current user is listed by display name, each bound to a LeaveHandToSelect that writes into the
 * shared handTo holder.
 */
package com.mibevan.board

import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class LeaveMembersResult(private val activity: MainActivity, private val handTo: Ref.ObjectRef<JSONObject>, private val handTxt: TextView) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
                    if (err != null || res == null) {
                            activity.toast(err?.message ?: "Members didn't load")
                            return
                        }
                    val others = res.a("members").objs().filter { it.s("id") != activity.me?.id }
                    // If only the current user is left, no menu opens and handTo stays unchanged.
                    if (others.isEmpty()) { activity.toast("Nobody else is in this hub yet"); return }
                    activity.menuSheet("Hand the hub to", others.map { member ->
                            val name = member.s("display_name")
                            name to LeaveHandToSelect(handTo, member, handTxt, name)
                        })
                }
}
