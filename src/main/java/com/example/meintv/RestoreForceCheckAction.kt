/*
 * Runs a forced entitlement check, passing a RestoreStatusRefreshAfterCheck as its callback, which
 * puts the resulting status label into the shared purchase TextView on the UI thread.
 */
package com.example.meintv

import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.internal.Ref

internal class RestoreForceCheckAction(
    private val activity: AppCompatActivity,
    private val purchaseValueView: Ref.ObjectRef<TextView?>
) : () -> Unit {
    override fun invoke() {
        PlayEntitlement.forceCheck(
            activity,
            RestoreStatusRefreshAfterCheck(
                activity,
                purchaseValueView
            )
        )
    }
}
