/*
 * Opens the VPN settings dialog on the given activity when invoked.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

class VpnSettingsAction(private val activity: AppCompatActivity) : () -> Unit {
    override fun invoke() {
        VpnSettingsDialog.show(activity)
    }
}
