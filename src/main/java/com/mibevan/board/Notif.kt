/*
 * Wraps one notification JSON object and reads its fields once at construction; is_read equal to 1
 * means read.
 */
package com.mibevan.board

import org.json.JSONObject

class Notif(val j: JSONObject) {
    val id = j.s("id")
    val type = j.s("type")
    val data = j.o("data")
    val read = j.i("is_read") == 1
    val createdAt = j.l("created_at")
}
