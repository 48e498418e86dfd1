/*
 * Handles the reply to leaving a board: an error shows a toast and stops, otherwise it goes on to
 * leaveDeleteAfterLeave for the same board.
 */
package com.mibevan.board

import org.json.JSONObject

internal class LeaveBtnResult(private val activity: MainActivity, private val board: Board) : (JSONObject?, ApiException?) -> Unit {
            override fun invoke(json: JSONObject?, lerr: ApiException?) {
                                    if (lerr != null) {
                                            activity.toast(lerr?.message ?: "Couldn't leave")
                                            return
                                        }
                                    // Reached only after the leave succeeded, so the next step
                                    // never follows a failed leave.
                                    leaveDeleteAfterLeave(activity, board)
                                }
        }
