package com.mibevan.board

// rolesScreen load action: pushes a fresh rolesScreen for the board whose
// done callback selects the "boards" tab.
class RolesScreenLoadAction(
    private val activity: MainActivity,
    private val board: Board,
) : () -> Unit {
    override fun invoke() {
        // A new rolesScreen refetches the roles; finishing it selects the boards tab.
        activity.push(activity.rolesScreen(board)) { activity.selectTab("boards") }
    }
}
