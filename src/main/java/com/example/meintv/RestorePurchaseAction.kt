/*
 * Starts the purchase restore with a RestoreForceCheckAction as its callback, so a forced
 * entitlement check and a refresh of the purchase TextView can follow.
 */
package com.example.meintv

import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.internal.Ref

private class RestorePurchaseAction(
    private val activity: AppCompatActivity,
    private val purchaseValueView: Ref.ObjectRef<TextView?>
) : () -> Unit {
    override fun invoke() {
        PlayPurchase.restore(
            activity,
            RestoreForceCheckAction(
                activity,
                purchaseValueView
            )
        )
    }
}
