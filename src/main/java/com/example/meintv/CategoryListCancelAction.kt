/*
 * Cancel handler for the category list dialog that closes it, first reapplying Xtream preferences
 * for the source if the shared flag reports a change.
 */
package com.example.meintv

import android.app.Dialog
import kotlin.jvm.internal.Ref

internal class CategoryListCancelAction(
    private val selectionChanged: Ref.BooleanRef,
    private val activity: MainActivity,
    private val source: SourceProfile,
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        if (selectionChanged.element) {
            activity.applyXtreamPreferences(source)
            // Clearing the flag keeps a later call through the same reference from reapplying
            // unchanged preferences.
            selectionChanged.element = false
        }
        dialog.dismiss()
    }
}
