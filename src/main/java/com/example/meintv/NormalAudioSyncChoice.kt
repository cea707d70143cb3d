/*
 * Opens the audio-sync dialog with the stored offset in milliseconds and forwards the chosen
 * offset to NormalAudioSyncSelectedImpl.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface NormalAudioSyncChoice : () -> Unit {

    override operator fun invoke()
}

internal class NormalAudioSyncChoiceImpl(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalAudioSyncChoice {
    override fun invoke() {
            // The handler is built once per invocation, before the dialog opens, and the trailing
            // lambda only passes the offset on to it.
            val onSelected = NormalAudioSyncSelectedImpl(settings, onApplied, refresh)
            // The two optional parameters in between keep their defaults
            AudioSyncDialog.show(activity, settings.audioSyncOffsetMs) { onSelected(it) }
        }
}
