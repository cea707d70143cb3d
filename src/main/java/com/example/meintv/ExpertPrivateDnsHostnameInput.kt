/*
 * Takes the hostname typed into the text input, stores it trimmed, calls onApplied and then opens
 * the system private DNS settings.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface ExpertPrivateDnsHostnameInput : (String) -> Unit {

    override operator fun invoke(value: String)
}

internal class ExpertPrivateDnsHostnameInputImpl(
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val activity: AppCompatActivity
) : ExpertPrivateDnsHostnameInput {
    override fun invoke(value: String) {
                settings.privateDnsHostname=value.trim();onApplied();SettingsDialogs.openPrivateDnsSettings(activity)
            }
}
