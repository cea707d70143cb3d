/*
 * Blocks an activity with a non-cancelable dialog once the app is neither licensed nor in its
 * trial, and removes the dialog when either becomes true. enforce is meant to run repeatedly: buy
 * and restore start a purchase flow, then a forced license check, then call enforce again on the
 * UI thread, which dismisses or keeps the dialog. A map holds at most one tracked dialog per
 * activity, so repeated calls do not stack dialogs.
 */
package com.example.meintv

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.WeakHashMap

object PlayLicenseGate {
    /**
     * Weak keys let an activity be garbage-collected without explicit removal.
     */
    private val dialogs = WeakHashMap<AppCompatActivity, AlertDialog>()

    fun enforce(activity: AppCompatActivity) {
        if (!PlayEntitlement.isAvailable) return
        // A finishing or destroyed activity cannot host a dialog, so nothing is shown or tracked.
        if (activity.isFinishing || activity.isDestroyed) return
        // A license or any remaining trial day, e.g. 1, unlocks; only no license and 0 days reach
        // the dialog.
        if (PlayEntitlement.isLicensed(activity) || PlayEntitlement.trialDaysRemaining(activity) > 0L) {
            dismiss(activity)
            return
        }

        val activeDialog = dialogs[activity]
        // Repeated enforce calls stop here while this activity's dialog is showing.
        if (activeDialog?.isShowing == true) return

        PlaybackSession.pause()
        // The Google Play wording is never selected in this build.
        val message = if ("".isNotBlank()) {
            UiText.detail(
                activity,
                "Die kostenlose 5-Tage-Testphase ist abgelaufen. Schalte Tivexa dauerhaft über Google Play frei oder stelle einen vorhandenen Kauf wieder her.",
                "The free 5-day trial has ended. Unlock Tivexa permanently through Google Play or restore an existing purchase."
            )
        } else {
            UiText.detail(
                activity,
                "Die kostenlose 5-Tage-Testphase ist abgelaufen. Schalte Tivexa dauerhaft über vendor.example frei oder stelle eine vorhandene Direct-Lizenz wieder her.",
                "The free 5-day trial has ended. Unlock Tivexa permanently through vendor.example or restore an existing Direct license."
            )
        }
        // Buttons get null listeners here; real handlers are attached on show, because getButton
        // returns buttons only after showing, and overriding them keeps clicks from closing the
        // dialog.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Testphase beendet", "Trial ended"))
            .setMessage(message)
            .setPositiveButton(UiText.detail(activity, "Vollversion kaufen", "Buy full version"), null)
            .setNegativeButton(UiText.detail(activity, "Kauf wiederherstellen", "Restore purchase"), null)
            .setNeutralButton(UiText.detail(activity, "App beenden", "Exit app"), null)
            .setCancelable(false)
            .create()
            .apply { setCanceledOnTouchOutside(false) }

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                PlayPurchase.open(activity) {
                    PlayEntitlement.forceCheck(activity) {
                        // enforce runs again on the UI thread and dismisses the dialog if the
                        // check now reports a license or trial days.
                        activity.runOnUiThread { enforce(activity) }
                    }
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
                PlayPurchase.restore(activity) {
                    PlayEntitlement.forceCheck(activity) {
                        activity.runOnUiThread { enforce(activity) }
                    }
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                // Finishes this activity and those below it in the task.
                activity.finishAffinity()
            }
        }
        dialog.setOnDismissListener {
            // Untracks only if this same dialog is still registered, so a newer dialog for the
            // activity stays tracked.
            if (dialogs[activity] === dialog) dialogs.remove(activity)
        }
        dialogs[activity] = dialog
        dialog.show()
    }

    private fun dismiss(activity: AppCompatActivity) {
        val dialog = dialogs.remove(activity) ?: return
        // Cleared so the dismiss listener does not touch the map again; runCatching discards any
        // exception from dismiss.
        dialog.setOnDismissListener(null)
        runCatching { dialog.dismiss() }
    }
}
