/*
 * Wraps SettingsDialogs.openPrivateDnsSettings as a no-argument callback bound to the given
 * activity.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal class PrivateDnsOpener(
    private val activity: AppCompatActivity,
) : () -> Unit {
    override fun invoke() {
        SettingsDialogs.openPrivateDnsSettings(activity)
    }
}
