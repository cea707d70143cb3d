/*
 * A callback that opens the discovery settings dialog on the given activity.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

private class DiscoverySettingsAction(
    private val activity: AppCompatActivity
) : () -> Unit {
    override fun invoke() {
        DiscoverySettingsDialog.show(activity)
    }
}
