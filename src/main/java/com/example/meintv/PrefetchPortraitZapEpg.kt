/*
 * Fills EpgCache with short programme guides for channels start..end (inclusive) of
 * visibleChannels, one channel at a time on the IO dispatcher. Channels that already have a cached
 * current or next programme are skipped, as are channels already being loaded. Once the loop ends,
 * the adapter is refreshed once and the EPG of a playing live item is updated.
 */
package com.example.meintv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.prefetchPortraitZapEpg(
    start: Int,
    end: Int,
    visibleChannels: List<MediaEntry>,
    profile: SourceProfile
) {
    // Both bounds must be valid indices of visibleChannels.
    for (index in start..end) {
        val channel = visibleChannels[index]
        if (EpgCache.current(channel) != null || EpgCache.next(channel) != null) continue
        val channelKey = "${profile.id}|${channel.id}"
        // add returns false if the key is already present, so an overlapping call skips the
        // channel; finally removes the key even when the load fails.
        if (!portraitEpgLoading.add(channelKey)) continue
        try {
            val programs = withContext(Dispatchers.IO) {
                ContentRepository.loadShortEpg(profile, channel, 10)
            }
            if (programs.isNotEmpty()) {
                EpgCache.merge(channel, programs)
            }
        } catch (e: Exception) {
            // A failed load leaves this channel without EPG; the others still get fetched.
        } finally {
            portraitEpgLoading.remove(channelKey)
        }
    }
    portraitZapAdapter.notifyDataSetChanged()
    PlaybackSession.currentItem
        ?.takeIf { it.kind == ContentKind.LIVE }
        ?.let { updatePortraitEpg(it) }
}
