/*
 * Wraps the activity's immediate player-settings apply as a no-argument callback.
 */
package com.example.meintv

internal class ApplyExpertPlayerSettingsAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.applyPlayerSettingsNow()
    }
}
