/*
 * Each edit in searchF cancels the pending reload held in the shared timer holder and posts a new
 * one to mainHandler 350 ms later. For example, keys typed 100 ms apart give one
 * browseHubsScreenLoadBrowse call, 350 ms after the last key.
 */
package com.mibevan.board

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** Debounces search input so each keystroke does not reload the list. */
class BrowseHubsSearchWatcher(
    private val timer: Ref.ObjectRef<Runnable?>,
    private val searchF: EditText,
    private val listBox: LinearLayout,
    private val ctx: MainActivity,
    private val chipFilter: Ref.ObjectRef<String?>,
    private val chipSlot: LinearLayout,
    private val loadBrowseRef: Ref.ObjectRef<(() -> Unit)?>,
    private val activity: MainActivity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Drop the earlier pending run, if any, before replacing it.
        timer.element?.let { mainHandler.removeCallbacks(it) }
        timer.element = Runnable {
            browseHubsScreenLoadBrowse(
                searchF, listBox, ctx, chipFilter, chipSlot, loadBrowseRef, activity,
            )
        }
        mainHandler.postDelayed(timer.element!!, 350)
    }
}
