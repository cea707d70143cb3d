/*
 * Asks for confirmation, then wipes viewing history: the playback session, recent items, playback
 * and series progress, and the last live source for the current profile. Because the class is a
 * no-argument function, it can be passed wherever a plain callback is expected. Nothing happens
 * until invoke runs, and Cancel has a null listener, so it only closes the confirmation.
 */
package com.example.meintv

import android.app.Dialog
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

internal class ClearViewingHistoryAction(
    private val activity: AppCompatActivity,
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setTitle(
                UiText.detail(
                    activity,
                    "Wiedergabeverlauf löschen?",
                    "Clear viewing history?"
                )
            )
            .setMessage(
                UiText.detail(
                    activity,
                    "Weiter schauen, zuletzt gesehene Inhalte und Serienfortschritt dieses Profils werden entfernt.",
                    "Continue Watching, recently viewed items and series progress for this profile will be removed."
                )
            )
            .setPositiveButton(
                UiText.detail(
                    activity,
                    "Löschen",
                    "Clear"
                )
            ) { _, _ ->
                PlaybackSession.stopAndRelease()
                // Each store is built fresh from the activity and cleared in turn. This happens
                // only after the session has been stopped and released.
                LibraryStore(activity).clearRecent()
                PlaybackProgressStore(activity).clearAll()
                SeriesProgressStore(activity).clearAll()
                SourceStore(activity).clearLastLiveForCurrentProfile()

                Toast.makeText(
                    activity,
                    UiText.detail(
                        activity,
                        "Wiedergabeverlauf gelöscht.",
                        "Viewing history cleared."
                    ),
                    Toast.LENGTH_SHORT
                ).show()

                // The outer dialog is dismissed before recreate rebuilds the activity, so the
                // rebuilt screens read the now-cleared stores.
                dialog.dismiss()
                activity.recreate()
            }
            .setNegativeButton(
                UiText.detail(
                    activity,
                    "Abbrechen",
                    "Cancel"
                ),
                null
            )
            .show()
    }
}
