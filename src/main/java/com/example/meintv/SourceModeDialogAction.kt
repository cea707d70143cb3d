/*
 * Shows a single-choice dialog for one active source versus several, with the current mode
 * preselected. Picking an item saves it at once, closes both dialogs and recreates the activity,
 * so there is no confirm step.
 */
package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

internal class SourceModeDialogAction(
    private val activity: AppCompatActivity,
    private val multiSource: Boolean,
    private val sourceStore: SourceStore,
    private val dialog: Dialog
) : Function0<Unit> {
    override fun invoke() {
        val labels = arrayOf(
            UiText.detail(activity, "Nur eine Quelle aktiv", "Only one source active"),
            UiText.detail(activity, "Mehrere Quellen aktiv", "Multiple sources active")
        )
        AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Quellenmodus", "Source mode"))
            .setSingleChoiceItems(labels, if (multiSource) 1 else 0) { choiceDialog, index ->
                sourceStore.setMultiSourceEnabled(index == 1)
                choiceDialog.dismiss()
                dialog.dismiss()
                activity.recreate()
            }
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel"), null)
            .show()
    }
}
