package com.mibevan.board

import android.view.View
import android.widget.LinearLayout

/** A squad: members, Talk, Add people, captain and owner tools. */
internal fun squadScreen(a: MainActivity, squad: Squad): View {
    TODO("squads")
}

/** Search people to add to [squad]. */
internal fun squadAddPeopleScreen(a: MainActivity, squad: Squad): View {
    TODO("squads")
}

/** Paints the search results of the add-people screen. */
internal fun squadAddPeopleScreenPaintUsers(box: LinearLayout, ctx: MainActivity, squad: Squad, activity: MainActivity, users: List<User>) {
    TODO("squads")
}

/** Adds [user] to [squad], or says why not when [enabled] is false ([flag]: already invited). */
internal fun onSocialClick13(enabled: Boolean, squad: Squad, user: User, flag: Boolean, activity: MainActivity, v: View?) {
    TODO("squads")
}

/** "Add to squad" on a profile: pick one of my squads. */
internal fun inviteToSquadSheet(a: MainActivity, user: User) {
    TODO("squads")
}
