/*
 * Handles a pick from the DNS provider dialog: a fixed provider is stored at once, while the
 * custom entry first opens a text prompt.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal class DnsProviderChosen(
    private val values: Array<AppSettings.AppDnsProvider>,
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        val value = values[which]
        if (value == AppSettings.AppDnsProvider.CUSTOM) {
            // The prompt is prefilled with the current custom URL, and CustomDohUrlEntered later
            // stores the URL and the provider together.
            SettingsDialogs.showTextInput(activity, UiText.detail(activity, "Eigener DoH-Server", "Custom DoH server"), "https://dns.example.com/dns-query", settings.customDohUrl,
                CustomDohUrlEntered(settings, value, onApplied, refresh))
            // Returning here leaves the provider unchanged until a non-blank URL arrives.
            return
        }
        settings.appDnsProvider = value
        onApplied()
        refresh()
    }
}
