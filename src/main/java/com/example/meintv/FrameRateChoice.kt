/*
 * Opens the auto frame rate dialog with two localized labels and forwards the picked index to
 * FrameRateChosen.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal class FrameRateChoice(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val values = AppSettings.FrameRateMode.entries.toTypedArray()
        // The labels pair with FrameRateMode entries by position: automatic comes first, then off.
        val labels = listOf(UiText.detail(activity, "Automatisch (nahtlos)", "Automatic (seamless)"), UiText.detail(activity, "Aus", "Off"))
        SettingsDialogs.showChoice(activity, "Auto Frame Rate", labels, values.indexOf(settings.frameRateMode),
            FrameRateChosen(settings, values, onApplied, refresh))
    }
}
