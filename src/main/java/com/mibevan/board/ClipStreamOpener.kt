/*
 * Opens a new input stream on the given file each time it is called.
 */
package com.mibevan.board

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class ClipStreamOpener(
    private val file: File
) : () -> InputStream {
    /**
     * The caller owns the returned stream and must close it.
     */
    override fun invoke(): InputStream {
        return FileInputStream(file)
    }
}
