/*
 * Wraps the network-diagnostics dialog as a no-argument callable. Invoking it passes the activity
 * and the onApplied callback to SettingsDialogs.runNetworkDiagnostics.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface ExpertNetworkDiagnostics : () -> Unit {

    override operator fun invoke()
}

internal class ExpertNetworkDiagnosticsImpl(
    private val activity: AppCompatActivity,
    private val onApplied: () -> Unit
) : ExpertNetworkDiagnostics {
    override fun invoke() {
            SettingsDialogs.runNetworkDiagnostics(activity, onApplied)
        }
}
