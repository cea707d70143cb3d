/*
 * Restores the network defaults: system DNS, the MEINTV user-agent profile, empty custom values, a
 * 10-second connect timeout and a 20-second read timeout.
 */
package com.example.meintv

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

internal class ResetNetworkSettings(
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val activity: AppCompatActivity,
    private val refresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        settings.appDnsProvider = AppSettings.AppDnsProvider.SYSTEM
        settings.customDohUrl = ""
        settings.userAgentProfile = AppSettings.UserAgentProfile.MEINTV
        settings.customUserAgent = ""
        settings.connectTimeoutMs = 10_000
        settings.readTimeoutMs = 20_000
        // onApplied runs after all six fields have changed, so it sees the complete reset; the
        // toast confirms the reset before refresh.
        onApplied()
        Toast.makeText(activity, UiText.detail(activity, "Netzwerkwerte zurückgesetzt", "Network settings reset"), Toast.LENGTH_SHORT).show()
        refresh()
    }
}
