/*
 * Closes the given dialog when invoked, as a no-argument callback.
 */
package com.example.meintv

import android.app.Dialog

class ChoiceDismissAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
