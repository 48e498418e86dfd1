/*
 * Handles the result of a clip upload by cleaning up the local file and pending state, then
 * reporting failure or recording the saved clip.
 */
package com.mibevan.board

import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ClipUploadCallback(
    private val file: File,
    private val activity: MainActivity,
    private val dismissRef: Ref.ObjectRef<(() -> Unit)?>
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // The file is deleted whatever the outcome, and any exception from deleting is swallowed.
        try {
            file.delete()
        } catch (ig: Exception) {
        }
        activity.clipPendingBoardId = null
        // Dismisses the sheet only if a dismiss function has been stored.
        dismissRef.element?.invoke()
        if (err != null) activity.toast(err.message ?: "Clip upload failed")
        else {
            activity.sessionClipsSaved+=1
            // Records the fixed label "0:30" for every clip.
            activity.sessionClipDurs.add("0:30")
            activity.toast("Clip pinned to the hub")
        }
    }
}
