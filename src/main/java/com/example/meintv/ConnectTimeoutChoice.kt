/*
 * Lists the connection-timeout options in whole seconds and sends the pick to
 * ConnectTimeoutChosen, which stores the matching milliseconds.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity
import kotlin.ranges.coerceAtLeast

internal class ConnectTimeoutChoice(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val values = intArrayOf(5_000, 10_000, 15_000, 30_000)
        SettingsDialogs.showChoice(activity, UiText.detail(activity, "Verbindungs-Timeout", "Connection timeout"),
            values.map { UiText.detail(activity, "%d Sekunden", "%d seconds").replace("%d", (it / 1000).toString()) },
            values.indexOf(settings.connectTimeoutMs).coerceAtLeast(0),
            ConnectTimeoutChosen(settings, values, onApplied, refresh))
    }
}
