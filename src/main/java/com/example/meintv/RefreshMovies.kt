/*
 * Reloads the full VOD catalog into the activity unless a fresh cached list exists, then shows a
 * German or English status saying series are still being completed.
 */
package com.example.meintv

import kotlin.jvm.internal.Ref

internal suspend fun refreshMovies(
    activity: DiscoveryActivity,
    moviesFresh: Boolean,
    cachedMovies: Ref.ObjectRef<List<MediaEntry>?>
) {
    // A fresh cached movie list needs no reload
    if (moviesFresh && cachedMovies.element != null) {
        return
    }

    // Reached when the list is stale or missing; for example, moviesFresh true with a null element
    // still reloads.
    activity.movies = GlobalSearchCatalog.loadKind(
        activity = activity,
        source = activity.source,
        kind = ContentKind.VOD
    )
    showCurrent(
        activity = activity,
        germanMessage = "Filme aktualisiert • Serien werden ergänzt… • %1",
        englishMessage = "Movies refreshed • completing series… • %1"
    )
}
