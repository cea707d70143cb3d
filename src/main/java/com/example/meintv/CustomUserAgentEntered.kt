/*
 * Saves the entered user-agent text even when it is blank, sets value as the profile, then calls
 * onApplied and refresh.
 */
package com.example.meintv

internal class CustomUserAgentEntered(
    private val settings: AppSettings,
    private val value: AppSettings.UserAgentProfile,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : (String) -> Unit {
    override fun invoke(ua: String) {
        settings.customUserAgent = ua
        settings.userAgentProfile = value
        onApplied()
        refresh()
    }
}
