/*
 * Builds and tunes Media3 player parts from values stored in AppSettings: a renderers factory with
 * its audio sink, a buffering load control, an OkHttp-backed media source factory, track
 * selection, frame-rate and resize settings. Each method makes a fresh AppSettings from the given
 * context and reads the values it needs at call time. The create methods return objects used to
 * build a player, while the apply and configure methods change an existing player or view.
 * applyPlayerPreferences also applies the frame-rate preference when it is given an ExoPlayer.
 */
package com.example.meintv

import android.content.Context
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

object PlayerConfigurator {
    /**
     * These attributes are shared by every call to configureAudioFocus and mark playback as media
     * of the movie content type.
     */
    private val mediaAudioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()

    fun configureAudioFocus(player: ExoPlayer, context: Context) {
        AudioTrackPreferences.attach(context, player)
        // Passing true makes the player manage audio focus itself; the next line makes it pause
        // when audio output becomes noisy, such as when headphones are unplugged.
        player.setAudioAttributes(mediaAudioAttributes, true)
        player.setHandleAudioBecomingNoisy(true)
    }

    /**
     * Returns a factory whose audio sink either downmixes up to six channels to stereo PCM
     * (forcePcmStereo) or uses the device's audio capabilities; the stored sync offset is applied
     * in both cases, and MIME types in softwareAudioMimeTypes are kept off MediaCodec decoders.
     */
    fun createRenderersFactory(
        context: Context,
        forcePcmStereo: Boolean = false,
        softwareAudioMimeTypes: Set<String> = emptySet(),
    ): DefaultRenderersFactory {
        // The anonymous factory captures the application context, not the passed one, which may be
        // an activity.
        val appContext = context.applicationContext
        return object : DefaultRenderersFactory(appContext) {
            /**
             * The offset given to AudioSyncProcessor is whatever AppSettings holds when the player
             * asks for a sink, and float output is turned off in both branches whatever
             * enableFloatOutput says.
             */
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink = AppSettings(appContext).audioSyncOffsetMs.let { syncOffsetMs ->
                if (forcePcmStereo) {
                    // Downmix 1..6 input channels to stereo
                    val mixer = ChannelMixingAudioProcessor()
                    // One matrix is registered per input channel count, and each lists every input
                    // channel's gain into left and then right. For 4 channels, channels 0 and 1
                    // pass straight to left and right, channel 2 adds 0.707 (about 1/√2, roughly
                    // −3 dB) to left, and channel 3 adds 0.707 to right.
                    for (channelCount in 1..6) {
                        mixer.putChannelMixingMatrix(
                            when (channelCount) {
                                // Mono is copied at full gain into both outputs.
                                1 -> ChannelMixingMatrix(1, 2, floatArrayOf(1f, 1f))
                                2 -> ChannelMixingMatrix(
                                    2,
                                    2,
                                    floatArrayOf(1f, 0f, 0f, 1f),
                                )
                                3 -> ChannelMixingMatrix(
                                    3,
                                    2,
                                    floatArrayOf(1f, 0f, 0f, 1f, 0.707f, 0.707f),
                                )
                                4 -> ChannelMixingMatrix(
                                    4,
                                    2,
                                    floatArrayOf(1f, 0f, 0f, 1f, 0.707f, 0f, 0f, 0.707f),
                                )
                                5 -> ChannelMixingMatrix(
                                    5,
                                    2,
                                    floatArrayOf(1f, 0f, 0f, 1f, 0.707f, 0.707f, 0.707f, 0f, 0f, 0.707f),
                                )
                                // For 6 channels, the third channel feeds both sides at 0.707, the
                                // fourth feeds both at 0.5, and the last two feed left and right
                                // at 0.707.
                                6 -> ChannelMixingMatrix(
                                    6,
                                    2,
                                    floatArrayOf(
                                        1f,
                                        0f,
                                        0f,
                                        1f,
                                        0.707f,
                                        0.707f,
                                        0.5f,
                                        0.5f,
                                        0.707f,
                                        0f,
                                        0f,
                                        0.707f,
                                    ),
                                )
                                else -> error("Unsupported channel count")
                            }
                        )
                    }
                    // The sync processor runs after the mixer and is left out when the offset is
                    // zero.
                    val processors = buildList<AudioProcessor> {
                        add(mixer)
                        if (syncOffsetMs != 0) add(AudioSyncProcessor(syncOffsetMs))
                    }
                    // Fixed default capabilities describe PCM output only, so the sink does not
                    // query the device, and compressed formats get decoded rather than passed
                    // through.
                    DefaultAudioSink.Builder()
                        .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                        .setEnableFloatOutput(false)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(processors.toTypedArray())
                        .build()
                } else {
                    // Builder(context) lets the sink use the capabilities the device reports; here
                    // the sync processor is added even when the offset is zero.
                    DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(false)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(arrayOf(AudioSyncProcessor(syncOffsetMs)))
                        .build()
                }
            }
        }.apply {
            // Fallback lets a renderer try another decoder if the first fails to initialise;
            // EXTENSION_RENDERER_MODE_ON adds any available extension renderers after the platform
            // ones.
            setEnableDecoderFallback(true)
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            Log.i("TivexaAudio", "FFmpeg DTS available=${AudioTrackPreferences.softwareSupports(MimeTypes.AUDIO_DTS)}")
            if (softwareAudioMimeTypes.isNotEmpty()) {
                // Listed MIME types get no MediaCodec decoders, so their tracks are left to the
                // extension renderers enabled above; all other types use the default selection.
                setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                    if (softwareAudioMimeTypes.contains(mimeType)) {
                        emptyList()
                    } else {
                        MediaCodecSelector.DEFAULT.getDecoderInfos(
                            mimeType,
                            requiresSecureDecoder,
                            requiresTunnelingDecoder,
                        )
                    }
                }
            }
        }
    }

    /**
     * Picks buffer sizes by profile; time thresholds take priority over byte size. For FAST,
     * playback starts once 200 ms is buffered, or 400 ms after a rebuffer, and the buffer is kept
     * between 600 and 3,500 ms.
     */
    fun createLoadControl(context: Context): DefaultLoadControl {
        return when (AppSettings(context).bufferProfile) {
            AppSettings.BufferProfile.FAST -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs = */ 600,
                    /* maxBufferMs = */ 3_500,
                    /* bufferForPlaybackMs = */ 200,
                    /* bufferForPlaybackAfterRebufferMs = */ 400,
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
            AppSettings.BufferProfile.STANDARD -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs = */ 1_200,
                    /* maxBufferMs = */ 7_000,
                    /* bufferForPlaybackMs = */ 300,
                    /* bufferForPlaybackAfterRebufferMs = */ 700,
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
            // STABLE trades start-up delay for resilience, needing a full second before starting
            // and 2 s after a rebuffer.
            AppSettings.BufferProfile.STABLE -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs = */ 3_000,
                    /* maxBufferMs = */ 15_000,
                    /* bufferForPlaybackMs = */ 1_000,
                    /* bufferForPlaybackAfterRebufferMs = */ 2_000,
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }
    }

    /**
     * DefaultDataSource handles local schemes such as files and assets itself and hands http(s)
     * URIs to the shared OkHttp client, which sends the user agent stored when this factory was
     * built.
     */
    fun createMediaSourceFactory(context: Context): DefaultMediaSourceFactory {
        val httpFactory = OkHttpDataSource.Factory(MeinTvNetwork.client())
            .setUserAgent(AppSettings(context).userAgent())

        val dataSourceFactory = DefaultDataSource.Factory(
            context.applicationContext,
            httpFactory,
        )

        return DefaultMediaSourceFactory(dataSourceFactory)
    }

    fun applyPlayerPreferences(
        player: androidx.media3.common.Player,
        context: Context,
        resetTrackOverrides: Boolean = false,
    ) {
        val settings = AppSettings(context)
        val selectedResolution = settings.resolution
        // Starting from the player's current parameters keeps every setting that is not touched
        // below.
        val parameters = player.trackSelectionParameters.buildUpon()

        // Clears manual audio and subtitle choices so that the preferences below decide again,
        // such as when switching to another item.
        if (resetTrackOverrides) {
            parameters
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        }

        parameters
            .setMaxVideoSize(selectedResolution.width, selectedResolution.height)
            .setMaxAudioChannelCount(settings.audioChannels.maxChannels)
            .setTrackTypeDisabled(
                C.TRACK_TYPE_TEXT,
                settings.subtitleMode == AppSettings.SubtitleMode.OFF,
            )

        // An explicit audio language setting wins; with no tag, the app's effective language is
        // used.
        val preferredLanguage = settings.audioLanguage.languageTag
            ?: LanguageManager.effectiveLanguage(context)
        val normalizedLanguage = AudioTrackPreferences.normalizeLanguage(preferredLanguage)
        // A language that normalizes to "de" also matches tracks tagged with three-letter codes;
        // any other language is passed as it was before normalizing.
        val preferredLanguages = if (normalizedLanguage == "de") {
            arrayOf(
                "de",
                "deu",
                "ger",
            )
        } else {
            arrayOf(preferredLanguage)
        }

        parameters.setPreferredAudioLanguages(*preferredLanguages)

        // All changes are assigned together, so the player re-selects tracks once.
        player.trackSelectionParameters = parameters.build()

        // The frame-rate strategy is an ExoPlayer method, so other Player implementations skip it.
        if (player is ExoPlayer) {
            applyFrameRatePreference(player, context)
        }
    }

    fun applyFrameRatePreference(player: ExoPlayer, context: Context) {
        player.setVideoChangeFrameRateStrategy(
            when (AppSettings(context).frameRateMode) {
                // AUTO asks the display to change refresh rate only when that switch is seamless.
                AppSettings.FrameRateMode.AUTO -> C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
                AppSettings.FrameRateMode.OFF -> C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
            },
        )
    }

    /**
     * FIT letterboxes the video, FILL stretches it to the view, and ZOOM crops it to fill the
     * view.
     */
    fun applyResizeMode(view: PlayerView, context: Context) {
        view.resizeMode = when (AppSettings(context).aspectMode) {
            AppSettings.AspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            AppSettings.AspectMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AppSettings.AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
    }

}
