/*
 * Defers opening the given content uri until invoked, then returns the resolver's stream.
 */
package com.mibevan.board

import android.content.ContentResolver
import android.net.Uri
import java.io.InputStream

class MediaStreamOpener(private val cr: ContentResolver, private val uri: Uri) : () -> InputStream? {
    override fun invoke(): InputStream? {
        return cr.openInputStream(uri)
    }
}
