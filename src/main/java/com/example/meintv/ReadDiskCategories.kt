/*
 * Reads stored categories for a source and kind from the activity's contentCacheStore, keyed by
 * source id; may return null.
 */
package com.example.meintv

internal suspend fun MainActivity.readDiskCategories(
    source: SourceProfile,
    kind: ContentKind
): ContentCacheStore.CachedCategories? {
    return contentCacheStore.readCategories(sourceId = source.id, kind = kind)
}
