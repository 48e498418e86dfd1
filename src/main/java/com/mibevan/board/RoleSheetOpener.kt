/*
 * Opens assignRoleSheet for one member's JSON and passes RoleAssignedReload, which reruns the
 * function in loadFn with null.
 */
package com.mibevan.board

import kotlin.jvm.internal.Ref

internal class RoleSheetOpener(
    private val activity: MainActivity,
    private val board: Board,
    private val mj: org.json.JSONObject,
    private val loadFn: Ref.ObjectRef<((() -> Unit)?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        assignRoleSheet(activity, board, mj, RoleAssignedReload(loadFn))
    }
}
