/*
 * Fills the activity's movie and series lists in stages: restored snapshots first, then previews
 * for any kind still missing, then a full refresh, updating the status text after each stage. The
 * two Ref holders are written by the restore stage and then read by the freshness check and
 * refreshCatalogs. The function returns early, without a background refresh, only when both kinds
 * are present and both are fresh.
 */
package com.example.meintv

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

internal suspend fun DiscoveryActivity.loadDiscoveryCatalogs(
    cachedMovies: Ref.ObjectRef<List<MediaEntry>?>,
    cachedSeries: Ref.ObjectRef<List<MediaEntry>?>
) {
    if (
        cachedMovies.element == null ||
        cachedSeries.element == null
    ) {
        // Runs only when a kind is missing; the restore helpers return an already cached kind
        // unchanged.
        val restoredCatalog = coroutineScope { fetchCatalogSnapshots(this@loadDiscoveryCatalogs, cachedMovies, cachedSeries) }
        cachedMovies.element = restoredCatalog[0]
        cachedSeries.element = restoredCatalog[1]

        // One restored kind is enough to show content; the missing kind becomes an empty list.
        if (
            cachedMovies.element != null ||
            cachedSeries.element != null
        ) {
            movies =
                cachedMovies.element.orEmpty()

            series =
                cachedSeries.element.orEmpty()

            showCurrent(
                de = "Lokale Entdecken-Daten geladen • Aktualisierung läuft im Hintergrund… • %1",
                en = "Local Discover data loaded • refreshing in the background… • %1"
            )

            loadMetadataRows()
        }
    }


    val moviesFresh =
        GlobalSearchCatalog.isKindFresh(
            this,
            source,
            ContentKind.VOD
        )

    val seriesFresh =
        GlobalSearchCatalog.isKindFresh(
            this,
            source,
            ContentKind.SERIES
        )


    /**
     * Wenn beide Arten vorhanden sind und der Katalog vollständig
     * aktuell ist, wird kein Hintergrundabruf gestartet.
     */
    if (
        cachedMovies.element != null &&
        cachedSeries.element != null &&
        moviesFresh &&
        seriesFresh
    ) {
        showCurrent(
            "Entdecken bereit • %1",
            "Discover ready • %1"
        )

        return
    }


    /**
     * Ohne vollständigen Snapshot zunächst eine Vorschau
     * der fehlenden Arten laden.
     */
    val moviesNeedPreview =
        cachedMovies.element == null

    val seriesNeedPreview =
        cachedSeries.element == null

    if (
        moviesNeedPreview ||
        seriesNeedPreview
    ) {
        // Index 0 holds movies and index 1 holds series; only missing kinds are assigned, so
        // restored lists are kept.
        val previewCatalog = coroutineScope { previewCatalogs(moviesNeedPreview, seriesNeedPreview) }

        if (
            moviesNeedPreview
        ) {
            movies =
                previewCatalog[0]
        }

        if (
            seriesNeedPreview
        ) {
            series =
                previewCatalog[1]
        }

        if (
            movies.isNotEmpty() ||
            series.isNotEmpty()
        ) {
            showCurrent(
                de = "Erste Inhalte geladen • vollständiger Katalog wird ergänzt… • %1",
                en = "First titles loaded • completing catalogue… • %1"
            )
        }
    }


    // Reached whenever the early return did not apply, for example when both snapshots are cached
    // but one kind is stale.
    coroutineScope { refreshCatalogs(moviesFresh, cachedMovies, seriesFresh, cachedSeries) }

    showCurrent(
        "Entdecken bereit • %1",
        "Discover ready • %1"
    )

    loadMetadataRows()
}
