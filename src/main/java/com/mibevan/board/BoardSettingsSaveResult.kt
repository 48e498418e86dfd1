/*
 * Carries a board's edited settings through a save request and applies them locally only once the
 * server accepts. Color, visibility and genre are read through shared Ref holders when the reply
 * arrives, unlike the text fields, so picks made while the request is out still count. On error
 * only a toast shows; on success the board's fields are updated, the settings screen is rebuilt
 * and the session reconverges.
 */
package com.mibevan.board

import android.widget.EditText
import org.json.JSONObject

internal class BoardSettingsSaveResult(private val activity: MainActivity, private val board: Board, private val nameField: EditText, private val descField: EditText, private val rulesField: EditText, private val color: kotlin.jvm.internal.Ref.ObjectRef<String>, private val visibility: kotlin.jvm.internal.Ref.ObjectRef<String>, private val gamesList: List<String>, private val platPicked: Set<String>, private val genrePicked: kotlin.jvm.internal.Ref.ObjectRef<String>) : (JSONObject?, ApiException?) -> Unit {
    // Fields are read and trimmed when save is pressed, so text typed while the request is out
    // doesn't reach the local board.
    private val nName = nameField.text.toString().trim()
    private val nDesc = descField.text.toString().trim()
    private val nRules = rulesField.text.toString().trim()
    override fun invoke(json: JSONObject?, err: ApiException?) {
            if (err != null) {
                    activity.toast(err?.message ?: "Couldn't save")
                    return
                                                }
            activity.toast("Hub saved")
            // The first entry of gamesList is passed as the main game, or an empty string when the
            // list is empty; platPicked is turned into a list in the set's iteration order.
            activity.applyBoardFields(board, nName, nDesc, nRules, color.element, visibility.element, gamesList.firstOrNull() ?: "", gamesList, platPicked.toList(), genrePicked.element)
            // The screen is rebuilt from the entry in activity.boards, not the constructor's
            // board; if none has that id, no redraw happens.
            activity.boards.firstOrNull { it.id == board.id }?.let { activity.setContent(activity.boardSettingsScreen(it)) }
            activity.convergeSession()
        }
}
