/*
 * Receives text from the custom DoH input dialog; empty or whitespace-only text changes nothing
 * and skips both callbacks, otherwise the URL is saved, value becomes the DNS provider, and
 * onApplied then refresh run.
 */
package com.example.meintv

internal class CustomDohUrlEntered(
    private val settings: AppSettings,
    private val value: AppSettings.AppDnsProvider,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : (String) -> Unit {
    override fun invoke(url: String) {
        if (url.isNotBlank()) {
            settings.customDohUrl = url
            settings.appDnsProvider = value
            onApplied()
            refresh()
        }
    }
}
