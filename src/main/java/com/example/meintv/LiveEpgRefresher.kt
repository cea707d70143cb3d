/*
 * Loads the short programme guide for one entry on the IO dispatcher, trying at most twice, and
 * merges the first non-empty result into EpgCache. If that entry is still the one playing, the
 * activity's guide and zap list are then refreshed. The finally block removes the key from the
 * activity's portraitEpgLoading whether the load succeeded, came back empty, threw or was
 * cancelled, so the same key can be requested again.
 */
package com.example.meintv

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class LiveEpgRefresher(
    private val item: MediaEntry,
    private val activity: PlayerActivity,
    private val key: String,
    private val source: SourceProfile,
) {
    suspend fun refresh() {
        try {
            var found = false
            // Up to two attempts, with a short pause after the first empty result
            for (attempt in 0 until 2) {
                val programs = try {
                    withContext(Dispatchers.IO) {
                        ShortEpgLoader(
                            source = source,
                            item = item,
                        ).load()
                    }
                } catch (e: Exception) {
                    // A failed load counts as an empty result, so it still gets the second
                    // attempt. Cancellation is passed on.
                    if (e is CancellationException) throw e
                    emptyList()
                }
                if (programs.isNotEmpty()) {
                    EpgCache.merge(item, programs)
                    found = true
                    break
                }
                if (attempt == 0) delay(650)
            }
            // This runs whether or not programmes were found; comparing stable keys means that
            // switching channel during the load or the 650 ms pause leaves the views alone.
            if (PlaybackSession.currentItem?.stableKey() == item.stableKey()) {
                activity.updateEpg(item)
                activity.portraitZapAdapter.notifyDataSetChanged()
            }
            if (!found) {
                Log.d("TivexaEPG", "No short EPG after retry for ${item.name}")
            }
        } finally {
            activity.portraitEpgLoading.remove(key)
        }
    }
}
