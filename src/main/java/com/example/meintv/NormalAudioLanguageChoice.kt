/*
 * Lists every AudioLanguage entry and preselects the stored one. The same array goes to
 * NormalAudioLanguageSelectedImpl so the picked index maps back to a language.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface NormalAudioLanguageChoice : () -> Unit {

    override operator fun invoke()
}

internal class NormalAudioLanguageChoiceImpl(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalAudioLanguageChoice {
    override fun invoke() {
            val modes = AppSettings.AudioLanguage.entries.toTypedArray()
            // Label i is built from modes[i]; this shared order is what links the list to the
            // selection handler.
            SettingsDialogs.showChoice(activity, "Audiosprache", modes.map { UiText.settingLabel(activity, it.label) }, modes.indexOf(settings.audioLanguage), NormalAudioLanguageSelectedImpl(settings, modes, onApplied, refresh))
        }
}
