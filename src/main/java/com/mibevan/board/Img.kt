package com.mibevan.board

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Loads images into ImageViews. In-memory LRU + a persistent disk cache; fetching and
 *  decoding run off the main thread. */
object Img {
    /**
     * sizeOf returns the decoded byte count, so the 48 MiB cap limits bitmap memory rather than
     * the number of entries.
     */
    private val mem = object : LruCache<String, Bitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private var diskDir: File? = null

    /** Call once with a context so the disk cache is ready. */
    fun init(ctx: Context) {
        diskDir = File(ctx.cacheDir, "img").apply { mkdirs() }
    }

    /** Synchronously load a bundled-asset image once, cached. Null if missing. */
    fun asset(ctx: Context, path: String): Bitmap? {
        // The "asset:" prefix keeps these keys apart from URL keys, which always start with http.
        mem.get("asset:$path")?.let { return it }
        return try {
            val bmp = ctx.assets.open(path).use { BitmapFactory.decodeStream(it) }
            if (bmp != null) mem.put("asset:$path", bmp)
            bmp
        } catch (_: Exception) { null }
    }

    /** Drop a URL from the memory cache. */
    fun bust(url: String?) {
        if (url.isNullOrBlank()) return
        // Relative paths get K.ORIGIN prepended exactly as in load, so the key matches the cached
        // entry. The disk copy stays.
        val full = if (url.startsWith("http")) url else K.ORIGIN + url
        mem.remove(full)
    }

    fun load(iv: ImageView, url: String?) {
        if (url.isNullOrBlank()) { iv.tag = null; iv.setImageDrawable(null); return }
        val full = if (url.startsWith("http")) url else K.ORIGIN + url
        mem.get(full)?.let { iv.tag = full; iv.setImageBitmap(it); return }
        // The tag is set before dispatch. The posted callback compares against it, so a view
        // reused for another URL ignores this result.
        iv.tag = full
        ioPool.execute {
            val bmp: Bitmap? = try {
                // Hex SHA-256 gives a fixed 64-character file name that is valid for any URL.
                val key = MessageDigest.getInstance("SHA-256")
                    .digest(full.toByteArray()).joinToString("") { "%02x".format(it) }
                val file = diskDir?.let { File(it, key) }
                var decoded: Bitmap? = null
                // A zero-length file is treated as missing and fetched again. Without init, file
                // is null and only memory and network are used.
                if (file != null && file.exists() && file.length() > 0) {
                    decoded = BitmapFactory.decodeFile(file.absolutePath)   // from disk, no network
                }
                if (decoded == null) {
                    val conn = (URL(full).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 12_000; readTimeout = 20_000
                        setRequestProperty("User-Agent", "ExampleApp-Android/1.2")
                    }
                    val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
                    decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // Bytes are persisted only after they decode, so responses that are not images
                    // never reach disk.
                    if (decoded != null && file != null) file.writeBytes(bytes)        // persist for next time
                }
                decoded
            } catch (e: Exception) { null }
            if (bmp != null) mem.put(full, bmp)
            mainHandler.post {
                // only apply if this view hasn't been recycled to another image
                if (iv.tag == full && bmp != null) iv.setImageBitmap(bmp)
            }
        }
    }
}
