/*
 * Opens a single-choice dialog listing every subtitle mode, with the current mode preselected.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

class SubtitleSettingChoice(private val activity: AppCompatActivity, private val settings: AppSettings, private val onApplied: () -> Unit, private val refresh: () -> Unit) : () -> Unit {
    override fun invoke() {
        val options = AppSettings.SubtitleMode.entries.toTypedArray()
        // Labels follow the order of options, and the preselected index is the current mode's
        // position there.
        SettingsDialogs.showChoice(activity, UiText.detail(activity, "Untertitel", "Subtitles"), options.map { UiText.settingLabel(activity, it.label) }, options.indexOf(settings.subtitleMode), NormalSubtitleSelectedImpl(settings, options, onApplied, refresh))
    }
}
