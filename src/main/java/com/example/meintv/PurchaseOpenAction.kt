/*
 * Closes the dialog, then opens the purchase flow with a PurchaseForceCheckAction as its callback.
 * The shared purchase TextView reference is only passed along, never read here.
 */
package com.example.meintv

import android.app.Dialog
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.internal.Ref

private class PurchaseOpenAction(
    private val dialog: Dialog,
    private val activity: AppCompatActivity,
    private val purchaseValueView: Ref.ObjectRef<TextView?>
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()

        PlayPurchase.open(
            activity,
            PurchaseForceCheckAction(
                activity,
                purchaseValueView
            )
        )
    }
}
