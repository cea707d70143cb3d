/*
 * Shows the read timeout choices in seconds and passes the picked index, together with the same
 * values array, to ReadTimeoutChosen.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface ExpertReadTimeoutChoice : () -> Unit {

    override operator fun invoke()
}

internal class ExpertReadTimeoutChoiceImpl(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : ExpertReadTimeoutChoice {
    override fun invoke() {
            val values = intArrayOf(10000, 20000, 30000, 60000)
            // Each label divides the value by 1000, so 30000 shows as 30 seconds. A stored timeout
            // that is not in the array gives an indexOf of -1, which coerceAtLeast turns into 0,
            // the 10-second entry.
            SettingsDialogs.showChoice(activity, UiText.detail(activity, "Lese-Timeout", "Read timeout"), values.map{UiText.detail(activity,"%d Sekunden","%d seconds").replace("%d",(it/1000).toString())}, values.indexOf(settings.readTimeoutMs).coerceAtLeast(0), ReadTimeoutChosen(settings, values, onApplied, refresh))
        }
}
