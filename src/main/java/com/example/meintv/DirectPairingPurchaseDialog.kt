/*
 * The dialog opens at once with a placeholder message, and startPairing's result replaces it with
 * an error or with the address and code. After a successful start, a poll loop on the main-thread
 * handler checks the status every pollIntervalMs. PAID dismisses the dialog and calls onChanged.
 * EXPIRED and CANCELLED show a message and stop the loop. PENDING and ERROR schedule the next
 * check. Closing the dialog stops the flow, because every callback and poll first checks
 * isShowing.
 */
package com.example.meintv

import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Device pairing for the Direct full version: shows the code and the address to open on a phone,
 * then polls the pairing status until it is paid, expired or cancelled.
 */
object DirectPairingPurchaseDialog {
    /**
     * One main-looper handler serves every dialog. Polls already posted are not removed when a
     * dialog closes; they stop at the isShowing check.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun show(activity: AppCompatActivity, onChanged: () -> Unit) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Vollversion aktivieren", "Activate full version"))
            .setMessage(UiText.detail(activity, "Aktivierungscode wird angefordert …", "Requesting activation code…"))
            .setNegativeButton(UiText.detail(activity, "Schließen", "Close"), null)
            .show()

        // The result may arrive after the user has closed the dialog, so it is ignored then.
        DirectLicenseClient.startPairing(activity) { result ->
            if (!dialog.isShowing) return@startPairing
            result.onFailure {
                dialog.setMessage(it.message ?: UiText.detail(activity, "Aktivierung fehlgeschlagen.", "Activation failed."))
            }.onSuccess { session ->
                dialog.setMessage(
                    UiText.detail(
                        activity,
                        "Öffne auf dem Handy oder am PC:\n${session.verificationUri}\n\nCode: ${session.deviceCode}\n\nNach der Zahlung wird Tivexa automatisch freigeschaltet.",
                        "On your phone or computer, open:\n${session.verificationUri}\n\nCode: ${session.deviceCode}\n\nTivexa unlocks automatically after payment."
                    )
                )
                // Each poll schedules the next one only after the status has arrived, so checks
                // never overlap.
                fun poll() {
                    if (!dialog.isShowing) return
                    DirectLicenseClient.checkPairingStatus(activity, session) { status ->
                        if (!dialog.isShowing) return@checkPairingStatus
                        when (status.state) {
                            DirectPairingState.PAID -> {
                                dialog.dismiss()
                                onChanged()
                            }
                            DirectPairingState.EXPIRED -> dialog.setMessage(
                                UiText.detail(activity, "Der Aktivierungscode ist abgelaufen.", "The activation code has expired.")
                            )
                            DirectPairingState.CANCELLED -> dialog.setMessage(
                                UiText.detail(activity, "Die Aktivierung wurde abgebrochen.", "The activation was cancelled.")
                            )
                            // ERROR is retried like PENDING, so failing checks keep polling until
                            // the dialog closes or another state comes back.
                            DirectPairingState.PENDING,
                            DirectPairingState.ERROR -> handler.postDelayed({ poll() }, session.pollIntervalMs)
                        }
                    }
                }
                // The first status check also waits one full interval after the code is shown.
                handler.postDelayed({ poll() }, session.pollIntervalMs)
            }
        }
    }
}
