package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

// Callback for the user search in squadAddPeopleScreen's text watcher.
// Maps the "users" array to User objects (empty on error) and paints them.
class SquadAddPeopleUsersCallback(
    private val box: LinearLayout,
    private val ctx: MainActivity,
    private val squad: Squad,
    private val activity: MainActivity,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, e: ApiException?) {
        // A null response or an absent "users" array yields an empty list, and e is not read, so
        // painting still runs after a failed search.
        val users = res?.a("users")
            ?.objs()?.map { User(it) }.orEmpty()
        squadAddPeopleScreenPaintUsers(box, ctx, squad, activity, users)
    }
}
