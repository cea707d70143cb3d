/*
 * Handles a tap on a source, and tapping the already selected source does nothing. Otherwise, in
 * multi-source mode it first activates the source if it is inactive. Then it records the source as
 * selected, closes the dialog and passes the source to the callback.
 */
package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity

internal class SelectSourceAction(
    private val selected: Boolean,
    private val multiSource: Boolean,
    private val active: Boolean,
    private val sourceStore: SourceStore,
    private val source: SourceProfile,
    private val activity: AppCompatActivity,
    private val dialog: Dialog,
    private val onSelectSource: (SourceProfile) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (!selected) {
            if (multiSource && !active) sourceStore.setSourceActive(source.id, true)
            ProfileSourceSelection.recordSelectedSource(activity, source.id)
            dialog.dismiss()
            onSelectSource(source)
        }
    }
}
