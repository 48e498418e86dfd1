package com.mibevan.board

import org.json.JSONObject

// roleEditScreen's save callback. Toasts either the error message or
// "Role saved", and pops the screen on success.
class RoleEditSaveCallback(
    private val activity: MainActivity,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        if (err != null) activity.toast(err.message ?: "Couldn't save")
        else {
            activity.toast("Role saved")
            // Only a successful save leaves the screen; on error the form stays open.
            activity.goBack()
        }
    }
}
