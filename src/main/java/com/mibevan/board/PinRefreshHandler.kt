/*
 * Processes one poll of a pin. An error or null response ends the poll quietly. Otherwise the pin
 * is rebuilt and fingerprinted by the hash of its serialized form. Only a changed fingerprint
 * replaces the shared pin, toggles the composer bar and repaints body and tools. A comments
 * request then follows through CommentsLoadedHandler.
 */
package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PinRefreshHandler(
    private val pinFp: Ref.ObjectRef<String?>,
    private val pin: Ref.ObjectRef<Pin>,
    private val composerBar: LinearLayout,
    private val body: LinearLayout,
    private val activity: MainActivity,
    private val ctx: MainActivity,
    private val refreshFn: Ref.ObjectRef<() -> Unit>,
    private val toolsBox: LinearLayout,
    private val toolsRefreshRef: Ref.ObjectRef<() -> Unit>,
    private val commentsFp: Ref.ObjectRef<String?>,
    private val commentList: Ref.ObjectRef<List<JSONObject>?>,
    private val commentsBox: LinearLayout,
    private val input: Ref.ObjectRef<EditText>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // On failure neither the pin nor its comments are refreshed for this poll.
        if (err != null || res == null) {
            return
        }
        val fresh = Pin(res.o("pin"))
        val fp = fresh.j.toString().hashCode().toString()
        if (fp != pinFp.element) {
            pinFp.element = fp
            // Assigned before rendering because renderBody and paintTools read the pin through
            // this ref.
            pin.element = fresh
            // A cancelled pin hides the composer bar; any other status shows it again.
            composerBar.visibility = if (pin.element.status == "cancelled") View.GONE else View.VISIBLE
            renderBody(body, pin, activity, ctx, refreshFn)
            paintTools(toolsBox, pin, activity, toolsRefreshRef)
        }
        // Comments are fetched on every poll; their fingerprint check
        // skips re-rendering when nothing changed.
        Api.request(
            "GET",
            "/pins/" + pin.element.id + "/comments",
            null,
            CommentsLoadedHandler(commentsFp, commentList, commentsBox, pin, ctx, activity, input, refreshFn)
        )
    }
}
