/*
 * A no-argument action that only calls the activity's preservedBack.
 */
package com.mibevan.board

class SquadAddCancel(val activity: MainActivity) : () -> Unit { override fun invoke() { activity.preservedBack() } }
