package com.example.meintv

/**
 * Each previewed offset, in milliseconds, goes to applyAudioSyncOffset for this activity.
 */
class AudioSyncPreview(
    private val settings: AppSettings,
    private val activity: PlayerActivity,
) : (Int) -> Unit {
    override fun invoke(previewOffsetMs: Int) {
        applyAudioSyncOffset(settings, activity, previewOffsetMs)
    }
}
