/*
 * Shows a checklist of every source, labelled with its name and Xtream or M3U type, and lets the
 * user choose which sources are active. Ticks only change a local set of ids, so Cancel leaves the
 * store as it was. Apply writes the result to the store, closes the outer dialog and recreates the
 * activity.
 */
package com.example.meintv

import android.app.Dialog
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

internal class ActiveSourcesDialogAction(
    private val activeSourceIds: Set<String>,
    private val sources: List<SourceProfile>,
    private val activity: AppCompatActivity,
    private val dialog: Dialog,
    private val sourceStore: SourceStore
) : Function0<Unit> {
    override fun invoke() {
        // A mutable copy, so toggling never changes the caller's set.
        val selectedIds = activeSourceIds.toMutableSet()
        val labels = sources.map { "${it.name}  •  ${if (it.isXtream) "Xtream" else "M3U"}" }.toTypedArray()
        // The checked flags line up with labels by index, because both are built from sources in
        // the same order.
        val checked = sources.map { it.id in selectedIds }.toBooleanArray()
        AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Aktive Quellen", "Active sources"))
            .setMultiChoiceItems(labels, checked) { choiceDialog, index, isChecked ->
                val id = sources[index].id
                if (isChecked) {
                    selectedIds += id
                } else if (selectedIds.size > 1) {
                    selectedIds -= id
                } else {
                    // The last active source cannot be unchecked; re-check it in the list
                    (choiceDialog as? AlertDialog)?.listView?.setItemChecked(index, true)
                    Toast.makeText(activity, UiText.detail(activity, "Mindestens eine Quelle muss aktiv bleiben.", "At least one source must remain active."), Toast.LENGTH_SHORT).show()
                }
            }
            .setPositiveButton(UiText.detail(activity, "Übernehmen", "Apply")) { _, _ ->
                sources.filter { it.id in selectedIds }.forEach { sourceStore.setSourceActive(it.id, true) }
                // Every source is written, active or not, so the stored flags match the selection
                // exactly.
                sources.filter { it.id !in selectedIds }.forEach { sourceStore.setSourceActive(it.id, false) }
                dialog.dismiss()
                // Recreating the activity makes it reload its sources with the new active set.
                activity.recreate()
            }
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)
            .show()
    }
}
