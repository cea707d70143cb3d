/*
 * Returns the cached series list if present, otherwise the stored series snapshot, which may be
 * null.
 */
package com.example.meintv

import kotlin.jvm.internal.Ref

internal suspend fun DiscoveryActivity.restoreSeriesSnapshot(cachedSeries: Ref.ObjectRef<List<MediaEntry>?>): List<MediaEntry>? =
    cachedSeries.element ?: GlobalSearchCatalog.restoreKindSnapshot(this, source, ContentKind.SERIES)
