/*
 * Completes a media upload. Failures and replies without a link go to mediaPickFail, and the link
 * is taken from url, else media_url. The shared mediaPickState is updated and its listener
 * notified only while its seq still equals mySeq, so an older upload cannot overwrite a newer
 * pick. cb runs either way.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MediaUploadResult(
    private val mySeq: Int,
    private val name: Ref.ObjectRef<String>,
    private val size: Ref.LongRef,
    private val cb: (String, String, Long) -> Unit,
    private val activity: MainActivity
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null || res == null) {
            mediaPickFail(mySeq, activity, err?.message ?: "Upload failed")
            return
        }
        val url = res.sn("url") ?: res.sn("media_url") ?: ""
        if (url.isEmpty()) {
            mediaPickFail(mySeq, activity, "Upload didn't return a link")
        } else {
            if (mediaPickState.seq == mySeq) {
                mediaPickState.status = "ready"
                mediaPickState.url = url
                mediaPickState.name = name.element
                // Negative sizes are reported as zero, e.g. -1 becomes 0, here and in cb below.
                mediaPickState.size = if (size.element >= 0) size.element else 0L
                mediaPickListener?.invoke()
            }
            cb(url, name.element, if (size.element >= 0) size.element else 0L)
        }
    }
}
