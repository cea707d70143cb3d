/*
 * Opens the DNS provider dialog and passes the picked index to DnsProviderChosen, which may ask
 * for a URL in the custom case.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal class DnsProviderChoice(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val values = AppSettings.AppDnsProvider.entries.toTypedArray()
        SettingsDialogs.showChoice(activity, "Tivexa-DNS",
            listOf("System-DNS", "Cloudflare", "Google", "Quad9", UiText.detail(activity, "Eigener DoH-Server", "Custom DoH server")),
            values.indexOf(settings.appDnsProvider),
            DnsProviderChosen(values, activity, settings, onApplied, refresh))
    }
}
