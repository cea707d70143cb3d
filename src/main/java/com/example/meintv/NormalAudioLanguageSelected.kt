/*
 * Saves the audio language at the picked index, then calls onApplied and refresh in that order. An
 * index outside modes makes modes[index] throw.
 */
package com.example.meintv

fun interface NormalAudioLanguageSelected : (Int) -> Unit {

    override operator fun invoke(index: Int)
}

internal class NormalAudioLanguageSelectedImpl(
    private val settings: AppSettings,
    private val modes: Array<AppSettings.AudioLanguage>,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalAudioLanguageSelected {
    override fun invoke(index: Int) {
                settings.audioLanguage = modes[index]
                onApplied()
                refresh()
            }
}
