package com.example.meintv

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer

/** The audio-track choice of the player settings, applied to the tracks a stream offers. */
object AudioTrackPreferences {
    /**
     * Once per player: when the tracks change and the chosen audio language is on offer under a
     * tag the track selector did not match (e.g. "ger" or "deu-DE"), that track is selected.
     */
    fun attach(context: Context, player: ExoPlayer) {
        val appContext = context.applicationContext
        player.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                val wanted = AppSettings(appContext).audioLanguage.languageTag ?: return
                val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                val matches = { group: Tracks.Group, index: Int ->
                    normalizeLanguage(group.getTrackFormat(index).language.orEmpty()) == normalizeLanguage(wanted)
                }
                if (audio.any { group -> (0 until group.length).any { group.isTrackSelected(it) && matches(group, it) } }) return
                for (group in audio) {
                    val index = (0 until group.length).firstOrNull { group.isTrackSupported(it) && matches(group, it) } ?: continue
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                        .build()
                    return
                }
            }
        })
    }

    /** Whether media3's optional FFmpeg audio extension is in the app and decodes [mimeType]. */
    fun softwareSupports(mimeType: String): Boolean = runCatching {
        val library = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary")
        library.getMethod("isAvailable").invoke(null) == true &&
            library.getMethod("supportsFormat", String::class.java).invoke(null, mimeType) == true
    }.getOrDefault(false)

    /** "de-DE" → "de", "deu"/"ger" → "de", "ENG" → "en". */
    fun normalizeLanguage(tag: String): String =
        (Util.normalizeLanguageCode(tag.trim().replace('_', '-')) ?: "").substringBefore('-')
}
