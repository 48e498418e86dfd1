package com.mibevan.board

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.util.Calendar
import kotlin.jvm.internal.Ref

// Request codes: 4101 profile or hub image, 4102 composer media (4103 is screen capture).
private var pendingImageMode = ""
private var pendingImageDone: (() -> Unit)? = null
private var pendingMediaCb: ((String, String, Long) -> Unit)? = null

/** The composer's media upload: "idle" -> "uploading" -> "ready" | "failed". */
internal object mediaPickState {
    var seq = 0
    var status = "idle"
    var url: String? = null
    var name: String? = null
    var size = 0L
}

/** Set by the screen that shows the upload state, so it repaints as it changes. */
internal var mediaPickListener: (() -> Unit)? = null

private fun MainActivity.pickImage(requestCode: Int) {
    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), requestCode)
}

/** [mode] is `avatar`, `banner` or `board:<bid>`; [done] runs after the save. */
internal fun MainActivity.pickProfileImage(mode: String, done: (() -> Unit)? = null) {
    pendingImageMode = mode
    pendingImageDone = done
    pickImage(4101)
}

/** Pick a photo and upload it; [cb] gets its link, name and size. */
internal fun MainActivity.pickMedia(cb: (url: String, name: String, size: Long) -> Unit) {
    pendingMediaCb = cb
    pickImage(4102)
}

internal fun handlePickResult(a: MainActivity, requestCode: Int, uri: Uri) {
    var name = "image.jpg"
    var size = -1L
    try {
        a.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val s = c.getColumnIndex(OpenableColumns.SIZE)
                if (n >= 0 && !c.isNull(n)) name = c.getString(n)
                if (s >= 0 && !c.isNull(s)) size = c.getLong(s)
            }
        }
    } catch (_: Exception) { }
    val mime = a.contentResolver.getType(uri) ?: "image/jpeg"
    when (requestCode) {
        4101 -> {
            val bytes = try { a.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null }
            if (bytes == null) { a.toast("Couldn't read that image"); return }
            val mode = pendingImageMode
            val path = when {
                mode == "avatar" -> "/me/avatar"
                mode == "banner" -> "/me/banner"
                else -> "/uploads"
            }
            Api.upload(path, bytes, name, mime, ProfileImagePicked(a, mode, pendingImageDone))
        }
        4102 -> {
            val cb = pendingMediaCb ?: return
            val seq = ++mediaPickState.seq
            mediaPickState.status = "uploading"
            mediaPickState.url = null
            mediaPickState.name = name
            mediaPickState.size = if (size >= 0) size else 0L
            mediaPickListener?.invoke()
            Api.uploadStream("/uploads", MediaStreamOpener(a.contentResolver, uri), name, mime,
                MediaUploadResult(seq, Ref.ObjectRef<String>().apply { element = name },
                    Ref.LongRef().apply { element = size }, cb, a))
        }
    }
}

/** A failed upload: only the latest pick changes the shared state; the message always shows. */
internal fun mediaPickFail(seq: Int, a: MainActivity, msg: String) {
    if (seq == mediaPickState.seq) {
        mediaPickState.status = "failed"
        mediaPickState.url = null
        mediaPickListener?.invoke()
    }
    a.toast(msg)
}

/** Date, then time; [initialMs] 0 starts at the next full hour. Cancel does nothing. */
internal fun MainActivity.pickDateTime(initialMs: Long, onPicked: (Long) -> Unit) {
    val cal = Calendar.getInstance()
    if (initialMs != 0L) cal.timeInMillis = initialMs
    else { cal.add(Calendar.HOUR_OF_DAY, 1); cal.set(Calendar.MINUTE, 0) }
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
    DatePickerDialog(this, { _, y, m, d ->
        cal.set(y, m, d)
        TimePickerDialog(this, { _, h, min ->
            cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min)
            onPicked(cal.timeInMillis)
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
}
