/*
 * Raises a stream's volume by one step and refreshes the mute button.
 */
package com.example.meintv

import android.media.AudioManager

internal class VolumeUpAction(
    private val audio: AudioManager,
    private val stream: Int,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // The volume is capped at the stream maximum; with a maximum of 15, a level of 15 stays
        // 15.
        val next = (audio.getStreamVolume(stream) + 1).coerceAtMost(audio.getStreamMaxVolume(stream))
        // Stepping up from 0 gives 1, which is recorded as the last audible level.
        if (next > 0) activity.lastAudibleVolume = next
        audio.setStreamVolume(stream, next, 0)
        activity.updatePortraitMuteButton()
    }
}
