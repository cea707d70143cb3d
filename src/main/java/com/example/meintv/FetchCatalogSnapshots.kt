/*
 * Restores the movie and series snapshots concurrently in the caller's scope. It returns a
 * two-element list with movies at index 0 and series at index 1, and either may be null.
 */
package com.example.meintv

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun kotlinx.coroutines.CoroutineScope.fetchCatalogSnapshots(
    activity: DiscoveryActivity,
    cachedMovies: Ref.ObjectRef<List<MediaEntry>?>,
    cachedSeries: Ref.ObjectRef<List<MediaEntry>?>
): List<List<MediaEntry>?> {
    val vodJob = async { activity.restoreVodSnapshot(cachedMovies) }
    val seriesJob = async { activity.restoreSeriesSnapshot(cachedSeries) }
    return awaitAll(vodJob, seriesJob)
}
