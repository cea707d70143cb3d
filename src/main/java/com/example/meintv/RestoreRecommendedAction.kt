/*
 * Resets playback, audio and subtitle settings to fixed defaults, notifies onApplied, shows a
 * toast, then calls refresh.
 */
package com.example.meintv

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class RestoreRecommendedAction(private val settings: AppSettings, private val onApplied: () -> Unit, private val activity: AppCompatActivity, private val refresh: () -> Unit) : () -> Unit {
    override fun invoke() {
        // All eight fields are set before onApplied runs, so it sees the complete reset.
        settings.aspectMode = AppSettings.AspectMode.FIT; settings.resolution = AppSettings.Resolution.AUTO; settings.bufferProfile = AppSettings.BufferProfile.STANDARD; settings.frameRateMode = AppSettings.FrameRateMode.AUTO
        settings.audioLanguage = AppSettings.AudioLanguage.AUTO; settings.audioChannels = AppSettings.AudioChannels.AUTO; settings.audioSyncOffsetMs = 0; settings.subtitleMode = AppSettings.SubtitleMode.AUTO; onApplied()
        // refresh runs last, so redrawn values reflect the restored settings.
        Toast.makeText(activity, UiText.detail(activity, "Empfohlene Werte wiederhergestellt", "Recommended settings restored"), Toast.LENGTH_SHORT).show(); refresh()
    }
}
