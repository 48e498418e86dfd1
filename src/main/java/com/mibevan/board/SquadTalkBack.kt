/*
 * Another back action; invoking it only calls the activity's preservedBack.
 */
package com.mibevan.board

class SquadTalkBack(val activity: MainActivity) : () -> Unit { override fun invoke() { activity.preservedBack() } }
