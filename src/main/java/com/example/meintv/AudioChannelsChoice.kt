/*
 * Opens a single-choice dialog that lists every AudioChannels entry with a localized label and
 * preselects the stored value, then passes the picked index to AudioChannelChosen.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal class AudioChannelsChoice(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Labels, preselection and the chosen handler all use this one array, so their index
        // positions line up.
        val values = AppSettings.AudioChannels.entries.toTypedArray()
        SettingsDialogs.showChoice(
            activity,
            UiText.detail(activity, "Audiokanäle", "Audio channels"),
            values.map { UiText.settingLabel(activity, it.label) },
            values.indexOf(settings.audioChannels),
            AudioChannelChosen(settings, values, onApplied, refresh),
        )
    }
}
