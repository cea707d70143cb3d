/*
 * Stores the offset from the audio-sync dialog as given, in milliseconds and without clamping,
 * then calls onApplied and refresh in that order.
 */
package com.example.meintv

fun interface NormalAudioSyncSelected : (Int) -> Unit {

    override operator fun invoke(offsetMs: Int)
}

internal class NormalAudioSyncSelectedImpl(
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalAudioSyncSelected {
    override fun invoke(offsetMs: Int) {
                    settings.audioSyncOffsetMs = offsetMs
                    onApplied()
                    refresh()
                }
}
