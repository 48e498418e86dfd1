/*
 * Invoking this action does nothing but call the activity's preservedBack.
 */
package com.mibevan.board

class SquadBack(val activity: MainActivity) : () -> Unit { override fun invoke() { activity.preservedBack() } }
