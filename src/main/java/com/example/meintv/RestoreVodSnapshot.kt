/*
 * Returns the cached movie list if present, otherwise the stored VOD snapshot, which may be null.
 */
package com.example.meintv

import kotlin.jvm.internal.Ref

internal suspend fun DiscoveryActivity.restoreVodSnapshot(cachedMovies: Ref.ObjectRef<List<MediaEntry>?>): List<MediaEntry>? =
    cachedMovies.element ?: GlobalSearchCatalog.restoreKindSnapshot(this, source, ContentKind.VOD)
