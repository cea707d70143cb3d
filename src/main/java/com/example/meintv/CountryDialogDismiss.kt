/*
 * Dismisses the dialog held in a shared reference, which must be assigned before the callback
 * runs.
 */
package com.example.meintv

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class CountryDialogDismiss(
    private val dialogRef: Ref.ObjectRef<AlertDialog>
) : () -> Unit {
    override fun invoke() {
            dialogRef.element.dismiss()
    }
}
