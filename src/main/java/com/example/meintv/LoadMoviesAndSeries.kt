/*
 * Refreshes movies and series at the same time as two child coroutines of the caller's scope. Each
 * child skips its reload when its cached list is fresh, and this call returns only after both have
 * finished.
 */
package com.example.meintv

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadMoviesAndSeries(
    activity: DiscoveryActivity,
    moviesFresh: Boolean,
    cachedMovies: Ref.ObjectRef<List<MediaEntry>?>,
    seriesFresh: Boolean,
    cachedSeries: Ref.ObjectRef<List<MediaEntry>?>
) {
    val movieRefresh = launch {
        refreshMovies(
            activity = activity,
            moviesFresh = moviesFresh,
            cachedMovies = cachedMovies
        )
    }
    val seriesRefresh = launch {
        refreshSeries(
            activity = activity,
            seriesFresh = seriesFresh,
            cachedSeries = cachedSeries
        )
    }
    // Both jobs are launched before either join, so the two loads overlap instead of running one
    // after another.
    movieRefresh.join()
    seriesRefresh.join()
}
