/*
 * Reloads the full series catalog into the activity unless a fresh cached list exists, then shows
 * a German or English status saying movies are still being completed.
 */
package com.example.meintv

import kotlin.jvm.internal.Ref

internal suspend fun refreshSeries(
    activity: DiscoveryActivity,
    seriesFresh: Boolean,
    cachedSeries: Ref.ObjectRef<List<MediaEntry>?>
) {
    // A fresh cached series list needs no reload
    if (seriesFresh && cachedSeries.element != null) {
        return
    }

    // Reached when the list is stale or missing; for example, seriesFresh true with a null element
    // still reloads.
    activity.series = GlobalSearchCatalog.loadKind(
        activity = activity,
        source = activity.source,
        kind = ContentKind.SERIES
    )
    showCurrent(
        activity = activity,
        germanMessage = "Serien aktualisiert • Filme werden ergänzt… • %1",
        englishMessage = "Series refreshed • completing movies… • %1"
    )
}
