/*
 * Fetches the movie and series previews in parallel and returns both together once each is ready.
 */
package com.example.meintv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadPreviews(
    activity: DiscoveryActivity,
    needMoviePreview: Boolean,
    needSeriesPreview: Boolean
): List<List<MediaEntry>?> {
    val moviePreview = async {
        loadMoviePreview(activity, needMoviePreview)
    }
    val seriesPreview = async {
        loadSeriesPreview(activity, needSeriesPreview)
    }
    // awaitAll keeps the listOf order, so index 0 holds movies and index 1 holds series; if either
    // fails, the exception is rethrown here.
    return listOf(moviePreview, seriesPreview).awaitAll()
}
