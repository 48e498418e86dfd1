/*
 * Counts down the replies from a batch of session revocations that share one counter and one
 * failure flag; the last reply reports and reloads.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class RevokeAllCallback(
    private val left: Ref.IntRef,
    private val failed: Ref.BooleanRef,
    private val activity: MainActivity,
    private val loadSessionsRef: Ref.ObjectRef<() -> Unit>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(r: JSONObject?, err: ApiException?) {
        if (err != null) failed.element = true
        // Starting from 3, only the third reply reaches 0 and reports, and an earlier failure
        // still shows.
        left.element--
        if (left.element == 0) {
            activity.toast(if (failed.element) "Some sessions weren't signed out" else "Other sessions signed out")
            loadSessionsRef.element()
        }
    }
}
