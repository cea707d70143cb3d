/*
 * Closes the current dialog, then starts a new network diagnostics run with the same onApplied
 * callback.
 */
package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity

class RetryDiagnosticsAction(private val dialog: Dialog, private val activity: AppCompatActivity, private val onApplied: () -> Unit) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        SettingsDialogs.runNetworkDiagnostics(activity, onApplied)
    }
}
