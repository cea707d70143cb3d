/*
 * Opens the licence server selector, passing a LicenseServerSelectionHandler whose run updates the
 * shared server TextView, forces an entitlement check and shows a confirming toast.
 */
package com.example.meintv

import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.internal.Ref

private class ShowLicenseServerAction(
    private val activity: AppCompatActivity,
    private val serverValueView: Ref.ObjectRef<TextView?>
) : () -> Unit {
    override fun invoke() {
        SettingsEntryDialog.showLicenseServerSelector(
            activity,
            LicenseServerSelectionHandler(
                serverValueView,
                activity
            )
        )
    }
}
