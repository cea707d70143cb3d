/*
 * Invoking this callback only dismisses the dialog it was built with.
 */
package com.example.meintv

import android.app.Dialog

class HubDismissAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
