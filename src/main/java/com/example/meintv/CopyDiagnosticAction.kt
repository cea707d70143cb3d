/*
 * Copies a diagnostic report to the clipboard as plain text, then confirms with a short toast.
 */
package com.example.meintv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class CopyDiagnosticAction(private val activity: AppCompatActivity, private val report: String) : () -> Unit {
    override fun invoke() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces any current primary clip, and the report string is stored as passed, without
        // trimming.
        clipboard.setPrimaryClip(ClipData.newPlainText("Tivexa Netzwerkdiagnose", report))
        Toast.makeText(activity, UiText.detail(activity, "Diagnose kopiert", "Diagnostics copied"), Toast.LENGTH_SHORT).show()
    }
}
