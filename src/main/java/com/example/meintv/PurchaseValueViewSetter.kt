/*
 * Stores the view it receives in the shared reference, which the later purchase callbacks read and
 * update.
 */
package com.example.meintv

import android.widget.TextView

import kotlin.jvm.internal.Ref

private class PurchaseValueViewSetter(
    private val purchaseValueView: Ref.ObjectRef<TextView?>
) : (TextView) -> Unit {
    override fun invoke(view: TextView) {
        purchaseValueView.element = view
    }
}
