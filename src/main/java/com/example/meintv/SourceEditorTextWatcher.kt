/*
 * Watches the URL text and drops the imported local M3U content as soon as non-blank text appears,
 * then refreshes the status view.
 */
package com.example.meintv

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SourceEditorTextWatcher(
    private val selectedLocalM3u: Ref.ObjectRef<String?>,
    private val m3uFileStatus: TextView,
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val hasUrl = !s.isNullOrBlank()
        // Blank text, such as the field cleared during import, keeps the file. The null check
        // skips the clear and refresh when no file is stored.
        if (hasUrl && selectedLocalM3u.element != null) {
            selectedLocalM3u.element = null
            refreshLocalM3uStatus(selectedLocalM3u, m3uFileStatus, activity)
        }
    }
}
