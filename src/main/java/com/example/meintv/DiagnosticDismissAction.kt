/*
 * Dismisses the given dialog when invoked; invoking it does nothing else.
 */
package com.example.meintv

import android.app.Dialog

class DiagnosticDismissAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
