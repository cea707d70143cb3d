/*
 * Handles a user-agent pick: a preset profile is stored immediately, while the custom profile
 * first asks for text.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal class UserAgentChosen(
    private val values: Array<AppSettings.UserAgentProfile>,
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        val value = values[which]
        if (value == AppSettings.UserAgentProfile.CUSTOM) {
            // The prompt is prefilled with the saved custom agent, and CustomUserAgentEntered
            // stores the text and the profile together.
            SettingsDialogs.showTextInput(activity, UiText.detail(activity, "Eigener User-Agent", "Custom user agent"), "z. B. VLC/3.0", settings.customUserAgent,
                CustomUserAgentEntered(settings, value, onApplied, refresh))
            // Skipping the save here means the profile becomes custom only after text is entered.
            return
        }
        settings.userAgentProfile = value
        onApplied()
        refresh()
    }
}
