/*
 * Records a picked photo's url, name and size into the shared refs, then repaints photoBox. The
 * refs are set first because paintPhoto reads the same refs.
 */
package com.mibevan.board

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PhotoPickedListener(
    private val pickedMediaUrl: Ref.ObjectRef<String?>,
    private val pickedMediaName: Ref.ObjectRef<String?>,
    private val pickedMediaSize: Ref.LongRef,
    private val photoBox: LinearLayout,
    private val ctx: MainActivity,
    private val activity: MainActivity
) : (String, String, Long) -> Unit {
    override fun invoke(url: String, name: String, size: Long) {
        pickedMediaUrl.element = url
        pickedMediaName.element = name
        pickedMediaSize.element = size
        paintPhoto(photoBox, pickedMediaUrl, ctx, activity, pickedMediaName, pickedMediaSize)
    }
}
