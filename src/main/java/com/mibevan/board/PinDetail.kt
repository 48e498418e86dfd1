package com.mibevan.board

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// The pin detail screen: body, host tools, comments, the sync-list tick, and the pin menu with
// its edit sheet.

// --- Screen ---

internal fun pinDetailScreen(activity: MainActivity, pin: Pin): View {
    TODO("feed")
}

internal fun renderBody(body: LinearLayout, pin: Ref.ObjectRef<Pin?>, activity: MainActivity, ctx: MainActivity, refreshFn: Ref.ObjectRef<(() -> Unit)?>) {
    TODO("feed")
}

internal fun paintTools(toolsBox: LinearLayout, pin: Ref.ObjectRef<Pin?>, activity: MainActivity, toolsRefreshRef: Ref.ObjectRef<(() -> Unit)?>) {
    TODO("feed")
}

internal fun renderComments(commentList: Ref.ObjectRef<List<JSONObject>?>, commentsBox: LinearLayout, pin: Ref.ObjectRef<Pin?>, ctx: MainActivity, activity: MainActivity, input: Ref.ObjectRef<EditText?>, refreshFn: Ref.ObjectRef<(() -> Unit)?>, comments: List<JSONObject>) {
    TODO("feed")
}

// --- Game-night sync list ---

internal fun onPinClick(text: String, activity: MainActivity, items: List<JSONObject>, array: JSONArray, index: Int, flag: Boolean, nameRef: Ref.ObjectRef<TextView?>, urlRef: Ref.ObjectRef<TextView?>, view: View) {
    TODO("feed")
}

// --- Pin menu ---

internal fun MainActivity.pinMenu(pin: Pin, afterChange: () -> Unit) {
    TODO("feed")
}

internal fun MainActivity.editPinSheet(pin: Pin, after: () -> Unit) {
    TODO("feed")
}
