/*
 * Stores a LoadResult in the activity's contentCacheStore under the source id and content kind,
 * the counterpart of readLocalKindCache.
 */
package com.example.meintv

internal suspend fun MainActivity.writeLocalKindCache(
    source: SourceProfile,
    kind: ContentKind,
    result: LoadResult
) {
    contentCacheStore.writeLocalKind(sourceId = source.id, kind = kind, result = result)
}
