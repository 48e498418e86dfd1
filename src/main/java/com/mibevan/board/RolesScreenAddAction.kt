package com.mibevan.board

// rolesScreen's add action. Pushes an edit screen for a new role; when it is
// done, a fresh rolesScreen is pushed so the new role shows up.
class RolesScreenAddAction(
    private val activity: MainActivity,
    private val board: Board,
) : () -> Unit {
    override fun invoke() {
        // A null role opens an empty edit screen; afterwards a fresh list shows the addition.
        activity.push(activity.roleEditScreen(board, null)) {
            activity.push(activity.rolesScreen(board)) { activity.selectTab("boards") }
        }
    }
}
