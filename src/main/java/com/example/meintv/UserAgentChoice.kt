/*
 * Opens the stream user-agent dialog with one localized label per profile and preselects the
 * stored one, then passes the pick to UserAgentChosen.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal class UserAgentChoice(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Labels, preselection and UserAgentChosen share this array, which keeps their indices
        // aligned.
        val values = AppSettings.UserAgentProfile.entries.toTypedArray()
        SettingsDialogs.showChoice(activity, "Stream User-Agent",
            values.map { UiText.settingLabel(activity, it.label) }, values.indexOf(settings.userAgentProfile),
            UserAgentChosen(values, activity, settings, onApplied, refresh))
    }
}
