/*
 * Called with no arguments, it re-applies the offset captured at construction through
 * applyAudioSyncOffset, but skips the call when the settings already hold that value.
 */
package com.example.meintv

class AudioSyncRestore(
    private val settings: AppSettings,
    private val activity: PlayerActivity,
    private val original: Int,
) : () -> Unit {
    override fun invoke() {
        if (settings.audioSyncOffsetMs != original) {
            applyAudioSyncOffset(settings, activity, original)
        }
    }
}
