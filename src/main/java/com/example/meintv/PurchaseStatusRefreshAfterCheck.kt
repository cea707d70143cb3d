/*
 * Posts to the UI thread a write of the current entitlement status label into the purchase
 * TextView. Nothing is written while no view has been set.
 */
package com.example.meintv

import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.internal.Ref

internal class PurchaseStatusRefreshAfterCheck(
    private val activity: AppCompatActivity,
    private val purchaseValueView: Ref.ObjectRef<TextView?>
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            purchaseValueView.element?.text = PlayEntitlement.statusLabel(activity)
        }
    }
}
