/*
 * Lists every Resolution entry as a maximum-quality choice and preselects the stored one. The same
 * array goes to NormalResolutionSelectedImpl so the picked index maps back to a resolution.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface NormalResolutionChoice : () -> Unit {

    override operator fun invoke()
}

internal class NormalResolutionChoiceImpl(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalResolutionChoice {
    override fun invoke() {
            val modes = AppSettings.Resolution.entries.toTypedArray()
            // Labels come from each entry's label through UiText.settingLabel, so position i
            // always describes modes[i].
            SettingsDialogs.showChoice(activity, UiText.detail(activity, "Maximale Qualität", "Maximum quality"), modes.map { UiText.settingLabel(activity, it.label) }, modes.indexOf(settings.resolution), NormalResolutionSelectedImpl(settings, modes, onApplied, refresh))
        }
}
