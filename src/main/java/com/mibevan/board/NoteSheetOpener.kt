/*
 * Opens memberNoteSheet for one member's JSON and passes NoteSavedReload, so the sheet can rerun
 * the load function in loadFn.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class NoteSheetOpener(
    private val activity: MainActivity,
    private val board: Board,
    private val mj: JSONObject,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        memberNoteSheet(activity, board, mj, NoteSavedReload(loadFn))
    }
}
