/*
 * Reads stored items of one kind for a source from the activity's contentCacheStore, keyed by
 * source id; may return null.
 */
package com.example.meintv

internal suspend fun MainActivity.readLocalKindCache(
    source: SourceProfile,
    kind: ContentKind
): ContentCacheStore.CachedItems? {
    return contentCacheStore.readLocalKind(sourceId = source.id, kind = kind)
}
