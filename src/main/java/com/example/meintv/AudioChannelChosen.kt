/*
 * Stores the audio-channel entry at the picked index, then calls onApplied before refresh; the
 * index must lie within values.
 */
package com.example.meintv

internal class AudioChannelChosen(
    private val settings: AppSettings,
    private val values: Array<AppSettings.AudioChannels>,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        settings.audioChannels = values[which]
        onApplied()
        refresh()
    }
}
