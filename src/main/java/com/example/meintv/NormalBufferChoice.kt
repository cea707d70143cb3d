/*
 * Offers the buffer profiles with fixed labels and preselects the stored profile. The entries
 * array goes to NormalBufferSelectedImpl so the picked index maps back to a profile.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface NormalBufferChoice : () -> Unit {

    override operator fun invoke()
}

internal class NormalBufferChoiceImpl(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalBufferChoice {
    override fun invoke() {
            val modes = AppSettings.BufferProfile.entries.toTypedArray()
            // The three labels are written by hand, not derived from modes, so their order must
            // match the BufferProfile declaration order; picking the third label selects modes[2].
            SettingsDialogs.showChoice(activity, UiText.detail(activity, "Puffer", "Buffer"), listOf(UiText.detail(activity, "Schnell – kurze Umschaltzeit", "Fast – short switching time"), UiText.detail(activity, "Standard – ausgewogen", "Standard – balanced"), UiText.detail(activity, "Stabil – mehr Reserve bei schwankendem WLAN", "Stable – more buffer for unstable Wi-Fi")), modes.indexOf(settings.bufferProfile), NormalBufferSelectedImpl(settings, modes, onApplied, refresh))
        }
}
