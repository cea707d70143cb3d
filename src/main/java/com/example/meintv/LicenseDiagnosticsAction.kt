/*
 * Shows a summary of the stored licence state and offers one step that clears only the cached
 * status for an offline recovery test. invoke reads one diagnostics snapshot, formats the last
 * server check time, builds the message and shows it in an AlertDialog. The positive button calls
 * clearCachedStatusForRecoveryTest and reports its boolean result in a long toast. Close has a
 * null listener and only dismisses the dialog.
 */
package com.example.meintv

import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LicenseDiagnosticsAction(
    private val activity: AppCompatActivity
) : () -> Unit {
    override fun invoke() {
        val diagnostics = PlayEntitlement.diagnostics(activity)
        // A time of 0 or below counts as never checked, so the localized "not stored" text is
        // shown instead of a date. For example, 0 gives "not stored", while a positive
        // epoch-millisecond value is formatted in the device's default time zone.
        val checkedAt = if (diagnostics.lastSuccessfulServerCheckMs > 0L) {
            // A new formatter is made on each call. The pattern is always day.month.year with
            // 24-hour time; only the locale follows the device.
            SimpleDateFormat(
                "dd.MM.yyyy HH:mm:ss",
                Locale.getDefault()
            ).format(
                Date(diagnostics.lastSuccessfulServerCheckMs)
            )
        } else {
            UiText.detail(activity, "nicht gespeichert", "not stored")
        }

        val message = buildString {
            appendLine(UiText.detail(activity, "Gespeicherter Status", "Stored status") + ": " + diagnostics.storedStatus)
            appendLine()
            appendLine("Recovery-Proof: " + if (diagnostics.recoveryProofPresent) UiText.detail(activity, "vorhanden", "present") else UiText.detail(activity, "fehlt", "missing"))
            appendLine(UiText.detail(activity, "Ed25519-Signatur", "Ed25519 signature") + ": " + if (diagnostics.recoveryProofValid) UiText.detail(activity, "gültig ✓", "valid ✓") else UiText.detail(activity, "nicht gültig / nicht vorhanden", "invalid / not present"))
            // A null key id shows as a dash instead of the word null.
            appendLine("key_id: " + (diagnostics.recoveryKeyId ?: "—"))
            appendLine(UiText.detail(activity, "Kauftoken gespeichert", "Purchase token stored") + ": " + if (diagnostics.purchaseTokenPresent) "Ja" else "Nein")
            appendLine(UiText.detail(activity, "Kontozugang gespeichert", "Account access stored") + ": " + if (diagnostics.accountAccessPresent) "Ja" else "Nein")
            appendLine(UiText.detail(activity, "Letzte erfolgreiche Serverprüfung", "Last successful server check") + ": " + checkedAt)
            appendLine()
            append(UiText.detail(activity, "CACHE-TEST: WLAN zuerst ausschalten. Danach „Cache-Test vorbereiten“ wählen, Tivexa vollständig beenden und neu starten. Dabei werden nur der normale Status-/Trial-Cache und der Zeitstempel gelöscht. Recovery-Proof, Kauftoken und sicherer Kontozugang bleiben erhalten.", "CACHE TEST: Turn off networking first. Then choose Prepare cache test, fully close Tivexa and restart it. Only the normal status/trial cache and timestamp are removed. Recovery proof, purchase token and secure account access remain stored."))
        }

        AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Tivexa Lizenzdiagnose", "Tivexa license diagnostics"))
            .setMessage(message)
            .setPositiveButton(UiText.detail(activity, "Cache-Test vorbereiten", "Prepare cache test")) { _, _ ->
                val cleared = PlayEntitlement.clearCachedStatusForRecoveryTest(activity)
                // The toast text depends only on the returned flag: true gives the restart-offline
                // instruction, and false gives the failure notice.
                Toast.makeText(
                    activity,
                    if (cleared) {
                        UiText.detail(activity, "Statuscache gelöscht. Recovery-Proof bleibt erhalten. Tivexa jetzt vollständig beenden und offline neu starten.", "Status cache cleared. Recovery proof is retained. Fully close Tivexa and restart it offline now.")
                    } else {
                        UiText.detail(activity, "Statuscache konnte nicht gelöscht werden.", "Status cache could not be cleared.")
                    },
                    Toast.LENGTH_LONG
                ).show()
            }
            .setNegativeButton(UiText.detail(activity, "Schließen", "Close"), null)
            .show()
    }
}
