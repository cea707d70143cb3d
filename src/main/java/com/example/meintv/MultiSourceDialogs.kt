/*
 * Picks the one source to use, either directly from selectSourceId or from a single-choice list of
 * all stored sources, each labelled with its name and whether it is Xtream or M3U. Both paths end
 * in the local select, which sets the current source, records it for the profile and then calls
 * onDone. Only the list path recreates the activity afterwards.
 */
package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Single-source mode: the source to open replaces the current one. */
object MultiSourceDialogs {
    fun chooseSingleSource(
        activity: AppCompatActivity,
        sourceStore: SourceStore,
        selectSourceId: String? = null,
        onDone: () -> Unit
    ) {
        // In single mode setCurrent also shrinks the active set to this one source.
        fun select(id: String) {
            sourceStore.setCurrent(id)
            ProfileSourceSelection.recordSelectedSource(activity, id)
            onDone()
        }
        // When an id is given, no dialog is shown and the activity is not recreated here.
        if (selectSourceId != null) {
            select(selectSourceId)
            return
        }
        val sources = sourceStore.all()
        val labels = sources.map { "${it.name}  •  ${if (it.isXtream) "Xtream" else "M3U"}" }.toTypedArray()
        // The checked row is the current source's index. With no current source, or one not in the
        // list, indexOfFirst gives -1 and no row is checked.
        AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Quelle wählen", "Choose source"))
            .setSingleChoiceItems(labels, sources.indexOfFirst { it.id == sourceStore.current()?.id }) { choiceDialog, index ->
                choiceDialog.dismiss()
                // select runs before recreate, so the stored choice and onDone happen before the
                // screen reloads.
                select(sources[index].id)
                // The screen reloads with the chosen source.
                activity.recreate()
            }
            .setNeutralButton(UiText.detail(activity, "Quellenmodus", "Source mode")) { choiceDialog, _ ->
                SourceModeDialogAction(activity, false, sourceStore, choiceDialog as Dialog)()
            }
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)
            .show()
    }
}
