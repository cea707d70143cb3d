/*
 * Lists every AspectMode entry in declaration order and preselects the stored mode. The same array
 * goes to NormalAspectRatioSelectedImpl so the picked index maps back to a mode.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface NormalAspectRatioChoice : () -> Unit {

    override operator fun invoke()
}

internal class NormalAspectRatioChoiceImpl(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalAspectRatioChoice {
    override fun invoke() {
            val modes = AppSettings.AspectMode.entries.toTypedArray()
            // Labels and modes share one order, so list position i stands for modes[i].
            SettingsDialogs.showChoice(activity, UiText.detail(activity, "Bildformat", "Aspect ratio"), modes.map { UiText.settingLabel(activity, it.label) }, modes.indexOf(settings.aspectMode), NormalAspectRatioSelectedImpl(settings, modes, onApplied, refresh))
        }
}
