/*
 * Loads a short EPG for the given last entry on the IO dispatcher and merges any results into the
 * EPG cache. It then refreshes the home continue entry and rebuilds the favorites row. The refresh
 * only runs while home is visible and the same source is still current.
 */
package com.example.meintv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshHomeContentTask(
    private val last: MediaEntry,
    private val activity: MainActivity,
    private val source: SourceProfile,
    private val favorites: List<MediaEntry>
) {
    suspend fun run() {
        val short = withContext(Dispatchers.IO) {
            // Any load failure becomes an empty list, so nothing is merged into the cache.
            runCatching { ContentRepository.loadShortEpg(source, last, 4) }.getOrDefault(emptyList())
        }
        if (short.isNotEmpty()) EpgCache.merge(last, short)
        if (!activity.isHomeVisible) return
        // Skip the update if the user switched sources while the EPG was loading
        if (activity.sourceStore.current()?.id != source.id) return
        activity.updateHomeContinue(last)
        activity.rebuildHomeMediaRow(
            activity.homeFavoritesRow,
            favorites,
            "NOCH KEINE FAVORITEN",
            "Sender in Live-TV mit ★ speichern",
            FavoriteChannelClick(activity, favorites),
            FavoritesEmptyAction(activity)
        )
    }
}
