/*
 * Opens the booth lobby for the returned pin when the room lookup succeeds.
 */
package com.mibevan.board

import org.json.JSONObject

// Used by personRow.
class PersonRowRoomResult(private val activity: MainActivity) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // Errors and null bodies get one fixed message, and the error's own text is dropped.
        if (err != null || res == null) { activity.toast("That room is not open"); return }
        activity.push(boothLobbyScreen(activity, Pin(res.o("pin"))), PersonRowRoomRefresh(activity))
    }
}
