package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the diagnostics off the main thread and shows the result only while the activity is still alive.
suspend fun runNetworkDiagnosticsCheck(busy: Dialog, activity: AppCompatActivity, onApplied: () -> Unit) {
    // The busy dialog is always dismissed, also when the run throws or is cancelled; only the
    // result dialog is skipped once the activity is finishing or destroyed.
    val report = try {
        withContext(Dispatchers.IO) { NetworkDiagnostics.run(activity.applicationContext) }
    } finally {
        busy.dismiss()
    }
    if (!activity.isFinishing && !activity.isDestroyed) {
        SettingsDialogs.showDiagnosticResult(activity, report.text, report.allCoreChecksPassed, onApplied)
    }
}
