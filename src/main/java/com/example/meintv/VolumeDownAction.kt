/*
 * Lowers a stream's volume by one step and refreshes the mute button.
 */
package com.example.meintv

import android.media.AudioManager

internal class VolumeDownAction(
    private val audio: AudioManager,
    private val stream: Int,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // The volume cannot drop below zero, so at 0 it stays 0.
        val next = (audio.getStreamVolume(stream) - 1).coerceAtLeast(0)
        // Only a nonzero level is remembered, so muting keeps the earlier audible level.
        if (next > 0) activity.lastAudibleVolume = next
        audio.setStreamVolume(stream, next, 0)
        activity.updatePortraitMuteButton()
    }
}
