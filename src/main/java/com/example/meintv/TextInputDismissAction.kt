/*
 * Invoking this only dismisses the dialog passed in at construction.
 */
package com.example.meintv

import android.app.Dialog

class TextInputDismissAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
